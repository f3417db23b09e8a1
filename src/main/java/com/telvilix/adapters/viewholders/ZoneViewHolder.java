/*
 * Looks up a group item row's icon, name and state views once, so binds only set their content;
 * the scene, device and group holders extend it.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * A zone row of a group: the zone's icon, name and state (layout list_item_group_item). The
 * rows of the other kinds of group item use the same views.
 */
public class ZoneViewHolder extends BaseViewHolder {

    public final ImageView mIcon;
    public final TextView mName;
    public final TextView mState;

    public ZoneViewHolder(View view, OnItemClickListener listener, OnItemLongClickListener longListener) {
        // Tap and long-press wiring come from the base, which reports the item id.
        super(view, listener, longListener);
        mIcon = view.findViewById(R.id.icon);
        mName = view.findViewById(R.id.name);
        mState = view.findViewById(R.id.state);
    }
}
