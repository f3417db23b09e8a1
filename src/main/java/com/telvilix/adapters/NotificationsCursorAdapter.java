/*
 * Lists devices by name, with whether notifications are on. The flag column is looked up again for
 * each row, so one adapter serves cursors that carry either push_enabled or notifications.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;

/**
 * Rows of devices with notifications: the name, and whether pushes are on for it. A cursor
 * without push_enabled (cameras only) shows the notifications column instead.
 */
public class NotificationsCursorAdapter extends CursorRecyclerViewAdapter<NotificationsCursorAdapter.ViewHolder> {
    private final LayoutInflater mInflater;

    public NotificationsCursorAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.list_item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        holder.mName.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        // getColumnIndex returns -1 for a missing column instead of throwing, which is what lets
        // the fallback run.
        int column = cursor.getColumnIndex("push_enabled");
        if (column < 0) {
            // This throws when neither column exists, so every query feeding this adapter must
            // project one of them.
            column = cursor.getColumnIndexOrThrow("notifications");
        }
        // Only the value 1 reads as on; 0 or any other number shows off.
        holder.mPush.setText(cursor.getInt(column) == 1 ? R.string.notifications_on : R.string.notifications_off);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;
        final TextView mPush;

        ViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mPush = view.findViewById(R.id.status);
        }
    }
}
