/*
 * Uses ZoneViewHolder's views as they are; ScenesCursorAdapter fills in the name and on/off state
 * and enables the row by user and online state.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;

import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * A scene row of a group: its name and whether it is active.
 */
public class SceneViewHolder extends ZoneViewHolder {

    public SceneViewHolder(View view, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(view, listener, longListener);
    }
}
