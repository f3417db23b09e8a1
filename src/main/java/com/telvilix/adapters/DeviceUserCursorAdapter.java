/*
 * Lists a lock's user codes. Each row shows its slot number through the user_slot string and the
 * stored code beside it. A tap reaches the listener through BaseViewHolder.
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
import com.telvilix.adapters.viewholders.BaseViewHolder;
import com.telvilix.listeners.OnItemClickListener;

/**
 * A lock's user codes (zwave_device_user_codes rows). The row id is the code's user slot.
 */
public class DeviceUserCursorAdapter extends CursorRecyclerViewAdapter<DeviceUserCursorAdapter.UserCodeViewHolder> {

    private final Context mContext;
    private final OnItemClickListener mListener;

    public DeviceUserCursorAdapter(Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Overrides the base id because these rows are keyed by user_id: slot 3 stays id 3 across
     * reloads. Slots must be unique within the cursor for the stable ids to hold.
     */
    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow("user_id"));
        }
        return RecyclerView.NO_ID;
    }

    @NonNull
    @Override
    public UserCodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserCodeViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_device_user, parent, false), mListener);
    }

    @Override
    public void onBindViewHolder(UserCodeViewHolder holder, Cursor cursor) {
        // user_id is formatted into the user_slot string, so slot 3 is shown as whatever that
        // string makes of the number 3.
        holder.mUserId.setText(mContext.getString(R.string.user_slot, cursor.getInt(cursor.getColumnIndexOrThrow("user_id"))));
        // The code is shown exactly as it is stored.
        holder.mCode.setText(cursor.getString(cursor.getColumnIndexOrThrow("user_code")));
    }

    static class UserCodeViewHolder extends BaseViewHolder {
        final TextView mUserId;
        final TextView mCode;

        UserCodeViewHolder(View view, OnItemClickListener listener) {
            super(view, listener, null);
            mUserId = view.findViewById(R.id.userId);
            mCode = view.findViewById(R.id.user_code);
        }
    }
}
