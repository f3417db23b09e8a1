/*
 * The position and id are read when the event fires, not at construction, so a row that has moved
 * reports where it is now.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Routes a tap and a long press on the row to the listeners with the row's position and id.
 * mListener is the row's click handler, for rows that swap it out for a while.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public final View.OnClickListener mListener;

    public BaseViewHolder(View view, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(view);
        // Null when no click listener is given, and then the row gets no click handler at all.
        mListener = listener == null ? null
                : v -> listener.onItemClick(v, getBindingAdapterPosition(), getItemId());
        if (mListener != null) {
            view.setOnClickListener(mListener);
        }
        if (longListener != null) {
            // The long press returns the listener's own result, which decides whether the press is
            // consumed.
            view.setOnLongClickListener(v -> longListener.onItemLongClick(v, getBindingAdapterPosition(), getItemId()));
        }
    }
}
