/*
 * Uses ZoneViewHolder's icon, name and state views unchanged; its own type only lets a device
 * adapter declare its holder separately.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;

import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * A Z-Wave device row of a group: its name and kind.
 */
public class BaseDeviceViewHolder extends ZoneViewHolder {

    public BaseDeviceViewHolder(View view, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(view, listener, longListener);
    }
}
