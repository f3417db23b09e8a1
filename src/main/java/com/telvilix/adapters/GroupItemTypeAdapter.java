/*
 * Shared base for one kind of group row. It holds the context and both listeners, inflates
 * list_item_group_item for every subclass, and adds a column reader. The parent list hands each
 * subclass its cursor through setCursor.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.ZoneViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * One kind of row of GroupItemsCursorAdapter. It binds rows of that adapter's cursor (columns
 * name, state and extra), which it gets through setCursor, into list_item_group_item views.
 */
abstract class GroupItemTypeAdapter<VH extends ZoneViewHolder> extends CursorRecyclerViewAdapter<VH> {

    final Context mContext;
    final OnItemClickListener mListener;
    final OnItemLongClickListener mLongListener;

    GroupItemTypeAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        mContext = context;
        mListener = listener;
        mLongListener = longListener;
    }

    /**
     * Throws IllegalArgumentException when the column is missing; a null column value comes back
     * as null.
     */
    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    View inflate(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.list_item_group_item, parent, false);
    }

    /**
     * Takes the cursor without notifying: the adapter that shares it does.
     */
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
        // A null cursor marks the data invalid, so the item count drops to zero and binding reads
        // nothing.
        mDataValid = cursor != null;
    }
}
