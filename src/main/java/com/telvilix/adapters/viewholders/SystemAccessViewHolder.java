/*
 * Holds one system row's views and the ids a bind stores, so the access switch handler knows which
 * device and device user to act on.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

/**
 * One system in a user's access list: icon, name, MAC, the panel user it is linked to and the
 * access switch, with the device-user link the switch acts on.
 */
public class SystemAccessViewHolder extends BaseViewHolder {

    public final ImageView mIcon;
    public final TextView mName;
    public final TextView mMac;
    public final TextView mLinked;
    public final SwitchCompat mAccess;
    public String mDeviceId;
    public String mDeviceUserApiId;
    public String mUserNumber;
    /**
     * Stays -1 until a bind sets a fob index for the row.
     */
    public int mFobIndex = -1;

    public SystemAccessViewHolder(View view, OnItemClickListener listener) {
        // No long-press listener goes up, so these rows react only to taps.
        super(view, listener, null);
        mIcon = view.findViewById(R.id.nav_icon);
        mName = view.findViewById(R.id.system_name);
        mMac = view.findViewById(R.id.system_mac);
        mLinked = view.findViewById(R.id.linked_label);
        mAccess = view.findViewById(R.id.access);
    }
}
