/*
 * Binds group rows that sit inside another group. Only the name is shown, and
 * CustomGroupViewHolder gets both listeners so it can handle taps and long presses.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.telvilix.adapters.viewholders.CustomGroupViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Rows of the groups that are items of a group; a tap opens the group's own list.
 */
public class GroupsCursorAdapter extends GroupItemTypeAdapter<CustomGroupViewHolder> {

    public GroupsCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(context, listener, longListener);
    }

    @NonNull
    @Override
    public CustomGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All group rows share the one list_item_group_item layout that the base class inflates.
        return new CustomGroupViewHolder(inflate(parent), mListener, mLongListener);
    }

    @Override
    public void onBindViewHolder(CustomGroupViewHolder holder, Cursor cursor) {
        // The state and extra columns are not read here, unlike in the device rows.
        holder.mName.setText(getString(cursor, "name"));
    }
}
