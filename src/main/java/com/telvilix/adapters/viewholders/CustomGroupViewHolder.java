package com.telvilix.adapters.viewholders;

import android.view.View;

import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * A row for a group inside another group: its name.
 */
public class CustomGroupViewHolder extends ZoneViewHolder {

    public CustomGroupViewHolder(View view, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(view, listener, longListener);
    }
}
