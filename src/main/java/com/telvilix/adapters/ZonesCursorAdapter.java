/*
 * Binds zone rows from a group's cursor, picking the icon and the detection text from the zone's
 * ui type and from whether the zone is open.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.telvilix.adapters.viewholders.ZoneViewHolder;
import com.telvilix.enums.helix.UiType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Zone rows of a group: state holds the zone's open flag and extra its ui_type.
 */
public class ZonesCursorAdapter extends GroupItemTypeAdapter<ZoneViewHolder> {

    public ZonesCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(context, listener, longListener);
    }

    @NonNull
    @Override
    public ZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ZoneViewHolder(inflate(parent), mListener, mLongListener);
    }

    @Override
    public void onBindViewHolder(ZoneViewHolder holder, Cursor cursor) {
        // The icon and the state text both come from this one UiType, each told whether the zone
        // is open, so the two always agree within a row.
        final UiType uiType = UiType.getFromValue(getString(cursor, "extra"));
        final boolean open = "1".equals(getString(cursor, "state"));
        holder.mIcon.setImageResource(uiType.getIconId(open));
        // Set on every bind because a recycled holder keeps whatever icon visibility an earlier
        // bind left.
        holder.mIcon.setVisibility(View.VISIBLE);
        holder.mName.setText(getString(cursor, "name"));
        holder.mState.setText(uiType.getDetectionStringResourceId(open));
    }
}
