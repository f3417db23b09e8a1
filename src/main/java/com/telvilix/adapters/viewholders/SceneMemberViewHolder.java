/*
 * Holds one scene member row's views and the member, data and unconditional flag that a bind
 * stores for the click handler to read.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.listeners.OnItemClickListener;

/**
 * One scene trigger, condition or action row. The row view carries this holder as its tag. A
 * picker row shows only the icon and name.
 */
public class SceneMemberViewHolder extends BaseViewHolder {

    public final ImageView mIcon;
    public final TextView mName;
    public final TextView mDetail;
    public final View mOptions;
    public SceneMember mSceneMember;
    public String mMemberData;
    public boolean mUnconditional;

    public SceneMemberViewHolder(View view, OnItemClickListener listener, boolean isPickerItem) {
        // Only a tap listener goes up; these rows take no long press.
        super(view, listener, null);
        mIcon = view.findViewById(R.id.icon);
        mName = view.findViewById(R.id.name);
        mDetail = view.findViewById(R.id.detail);
        mOptions = view.findViewById(R.id.scene_member_options);
        // The options control opens the same menu as a tap on the row.
        mOptions.setOnClickListener(v -> view.performClick());
        // GONE rather than INVISIBLE, so picker rows leave no space for the detail and options.
        if (isPickerItem) {
            mDetail.setVisibility(View.GONE);
            mOptions.setVisibility(View.GONE);
        }
        // Lets code that holds only the row view get this holder and its member fields back.
        view.setTag(this);
    }
}
