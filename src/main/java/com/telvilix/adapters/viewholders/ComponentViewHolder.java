package com.telvilix.adapters.viewholders;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.util.HandledRunnable;

/**
 * A row of ComponentsCursorAdapter. A long press on the row, or a tap on its options, goes to the
 * long-click listener with the row view and the component's index (zone, fob, ... index).
 */
public class ComponentViewHolder extends BaseViewHolder {

    public int mComponentType;
    public int mSection;
    public String mDeviceId;
    public int mPartition;
    public int mIndex;
    public HandledRunnable mMomentaryRunnable;
    public Uri mMomentaryZone;

    public final ImageView mIcon;
    public final TextView mComponentName;
    public final TextView mState;
    public final TextView mState2;
    public final View mComponentOptions;

    public ComponentViewHolder(View view, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(view, listener, null);
        mIcon = view.findViewById(R.id.icon);
        mComponentName = view.findViewById(R.id.component_name);
        mState = view.findViewById(R.id.state);
        mState2 = view.findViewById(R.id.state_2);
        mComponentOptions = view.findViewById(R.id.component_options);

        if (longListener != null) {
            final View.OnLongClickListener longClick = v -> longListener.onItemLongClick(itemView, getBindingAdapterPosition(), mIndex);
            view.setOnLongClickListener(longClick);
            mComponentOptions.setOnClickListener(longClick::onLongClick);
        }
    }
}
