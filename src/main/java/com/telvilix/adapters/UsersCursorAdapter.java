/*
 * Adapts a cursor of user rows into a sectioned RecyclerView list of UserViewHolder items.
 * onCreateViewHolder inflates each row with the click and long-click listeners, and
 * onBindViewHolder fills in the name, access type and username, adding a badge to the name when
 * checkForMissingPins returns true. isSection and getSectionHeader let
 * RecyclerSectionItemDecoration draw a header above the first row and wherever user_type changes.
 * Both read the adapter's shared cursor by moving it to the asked position.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.UserViewHolder;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.users.AccountUser;
import com.telvilix.users.DeviceUser;
import com.telvilix.util.PanelUtils;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

public class UsersCursorAdapter extends CursorRecyclerViewAdapter<UserViewHolder> implements RecyclerSectionItemDecoration.SectionCallback {

    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;
    private final LayoutInflater mInflater;
    final ContentResolver mResolver;
    final Context mContext;
    /**
     * Captured once when the adapter is built; onBindViewHolder compares each row's api_id against
     * it to hide the options control on the signed-in user's own row.
     */
    private final AccountUser mSelf = AccountUser.getSelf();

    public UsersCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListener = listener;
        mLongListener = longListener;
        mResolver = context.getContentResolver();
    }

    /**
     * Queries every user row with a null user_pin, not only rows for userId, and walks them in
     * order. The first row whose device is online, is SIMON_CONNECT, BAT_CONNECT or an Alder WTP
     * type, and is not a key-switch sub panel ends the loop. The result is whether userId has
     * access on that device. With no such row, or a null cursor, the result is false.
     */
    boolean checkForMissingPins(String userId) {
        boolean missingPins = false;
        Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI,
                new String[]{"device_id_fkey"},
                "user_pin IS NULL", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
                    if (PanelUtils.isOnline(deviceId)) {
                        DeviceType type = DeviceType.determineDeviceType(deviceId);
                        if ((type == DeviceType.SIMON_CONNECT || type == DeviceType.BAT_CONNECT || DeviceType.isAlderWtp(type))
                                && ! SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(deviceId))) {
                            missingPins = DeviceUser.getDeviceUser(deviceId, userId).hasAccess();
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return missingPins;
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getCursor();
        if (c != null) {
            // Both a missing cursor and an out-of-range position yield -1.
            if (c.moveToPosition(position)) {
                return c.getLong(c.getColumnIndexOrThrow("_id"));
            }
        }
        return -1;
    }

    @Override
    public CharSequence getSectionHeader(int position) {
        Cursor c = getCursor();
        if (c != null) {
            if (c.moveToPosition(position)) {
                int userType = c.getInt(c.getColumnIndexOrThrow("user_type"));
                // The primary test looks only at bit 0x20, while sub and local need an exact
                // match. 96 (0x60) is primary and 320 (0x140) is local, while 256 gets an empty
                // header.
                if ((userType & 0x20) == 32) {
                    return mContext.getString(R.string.primary_users);
                } else if (userType == 64) {
                    return mContext.getString(R.string.sub_users);
                } else if (userType == 320) {
                    return mContext.getString(R.string.local_users);
                }
            }
        }
        return "";
    }

    @Override
    public boolean isSection(int position) {
        // The first row always starts a section; a later row starts one only when its user_type
        // differs from the row above, so rows of one type must be adjacent to share a header.
        if (position == 0) {
            return true;
        } else {
            Cursor c = getCursor();
            if (c != null) {
                if (c.moveToPosition(position)) {
                    int userType = c.getInt(c.getColumnIndexOrThrow("user_type"));
                    // Leaves the shared cursor on position - 1 rather than on position.
                    c.moveToPosition(position - 1);
                    return userType != c.getInt(c.getColumnIndexOrThrow("user_type"));
                }
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, Cursor cursor) {
        // Joins first and last name with one space only when both are non-empty, so "Ann" and null
        // give "Ann". When both are empty it falls back to the anonymous string.
        StringBuilder name = new StringBuilder();
        String value;
        value = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
        if (!TextUtils.isEmpty(value)) {
            name.append(value);
        }
        value = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
        if (!TextUtils.isEmpty(value)) {
            if (name.length() > 0) name.append(" ");
            name.append(value);
        }
        if (name.length() == 0) name.append(mContext.getString(R.string.anonymous));

        final String username = cursor.getString(cursor.getColumnIndexOrThrow("user"));
        final String userId = cursor.getString(cursor.getColumnIndexOrThrow("api_id"));
        holder.mUserId = userId;
        // The options control is hidden when no long-click listener was supplied, on the current
        // user's own row, and for the account owner.
        if ((mLongListener == null) ||
                mSelf.getApiUserId().equalsIgnoreCase(userId) ||
                AccountUser.getUser(userId).isAccountOwner()) {
            holder.mOptions.setVisibility(View.GONE);
        } else {
            holder.mOptions.setVisibility(View.VISIBLE);
        }

        // Runs a content query on every bind.
        if (checkForMissingPins(userId)) {
            // Two trailing spaces are appended and the ImageSpan covers only the last one, so the
            // badge image replaces that space and the other leaves a gap after the name.
            SpannableString badgeString = new SpannableString(name.toString() + "  ");
            ImageSpan badge = new ImageSpan(mContext, R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
            badgeString.setSpan(badge, badgeString.length() - 1, badgeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mName.setText(badgeString);
        } else {
            holder.mName.setText(name.toString());
        }

        // Bit 0x100 of the user type marks keypad-only users
        int access = cursor.getInt(cursor.getColumnIndexOrThrow("user_type"));
        // 320 has this bit set (256 + 64), so local users show as keypad-only with the username
        // hidden.
        if ((access & 0x100) == 256) {
            holder.mAccessType.setText(R.string.keypad_only_user);
            holder.mUsername.setVisibility(View.GONE);
        } else {
            holder.mAccessType.setText(R.string.remote_user);
            holder.mUsername.setVisibility(View.VISIBLE);
        }
        holder.mUsername.setText(username);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_user, viewGroup, false);
        return new UserViewHolder(view, mListener, mLongListener);
    }
}
