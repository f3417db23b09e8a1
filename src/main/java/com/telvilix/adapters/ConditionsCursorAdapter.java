/*
 * Reuses the trigger row adapter unchanged for condition rows, with the same columns and the same
 * binding.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.listeners.OnItemClickListener;

/**
 * Rows of helix_scene_triggers that are conditions. The base adapter shows a lock condition by
 * its name alone.
 */
public class ConditionsCursorAdapter extends TriggersCursorAdapter {

    public ConditionsCursorAdapter(Context context, String deviceId, OnItemClickListener listener) {
        super(context, deviceId, listener);
    }
}
