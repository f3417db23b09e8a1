/*
 * Holds one account user row's views and the ids a bind stores for the access switch; taps and
 * long presses on the row go through the base holder.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * One account user: name, username, access type, the options button (it opens the long-press
 * menu) and, in the per-system lists, the access switch with the user's device-user link.
 */
public class UserViewHolder extends BaseViewHolder {

    public final TextView mName;
    public final TextView mUsername;
    public final TextView mAccessType;
    public final SwitchCompat mAccess;
    public final View mOptions;
    public String mUserId;
    public String mDeviceUserApiId;
    public String mUserNumber;
    /**
     * Stays -1 until a bind sets a fob index.
     */
    public int mFobIndex = -1;

    public UserViewHolder(View view, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(view, listener, longListener);
        mName = view.findViewById(R.id.name);
        mUsername = view.findViewById(R.id.username);
        mAccessType = view.findViewById(R.id.access_type);
        mAccess = view.findViewById(R.id.access);
        mOptions = view.findViewById(R.id.user_options);
        if (longListener != null) {
            // The options button calls the long-press listener with the button as the view, while
            // a long press on the row passes the row view; the listener's return value is ignored
            // here.
            mOptions.setOnClickListener(v -> longListener.onItemLongClick(v, getBindingAdapterPosition(), getItemId()));
        }
    }
}
