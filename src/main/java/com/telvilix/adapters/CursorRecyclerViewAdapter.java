/*
 * Base class for the cursor-backed lists. Subclasses bind one row at a time through
 * onBindViewHolder(VH, Cursor), which is only called once the cursor has moved to that position.
 * mDataValid guards every cursor access, so a null cursor shows zero rows.
 */
package com.telvilix.adapters;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor. Row ids are the cursor's _id column. swapCursor hands
 * back the old cursor unclosed.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Cursor mCursor;
    protected boolean mDataValid;

    public CursorRecyclerViewAdapter() {
        // Stable ids let RecyclerView keep holders and animations across notifyDataSetChanged;
        // subclasses whose rows have no _id column override getItemId.
        setHasStableIds(true);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mDataValid ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
        }
        return RecyclerView.NO_ID;
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mDataValid && mCursor.moveToPosition(position)) {
            onBindViewHolder(holder, mCursor);
        }
    }

    public Cursor swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            // For the same cursor this returns null with no redraw, so a caller that closes the
            // returned cursor never closes the one still in use.
            return null;
        }
        final Cursor old = mCursor;
        mCursor = cursor;
        mDataValid = cursor != null;
        notifyDataSetChanged();
        return old;
    }
}
