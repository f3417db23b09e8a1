/*
 * Binds scene trigger rows and splits them into sections by their ignore_conditions column. The
 * section checks read that column straight from the adapter's cursor and compare each row with the
 * one before it, so they rely on the query keeping equal values together.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Rows of helix_scene_triggers. When the scene has conditions, the triggers that ignore them
 * (sorted first) and those that check them get their own section headers.
 */
public class TriggersCursorAdapter extends BaseSceneMemberCursorAdapter {

    private boolean mHasConditions;

    public TriggersCursorAdapter(Context context, String deviceId, OnItemClickListener listener) {
        super(context, deviceId, listener);
    }

    public void setHasConditions(boolean hasConditions) {
        mHasConditions = hasConditions;
    }

    @Override
    void bindSceneMember(SceneMemberViewHolder holder, Cursor cursor) {
        holder.mSceneMember = SceneTrigger.getFromValue(cursor.getString(cursor.getColumnIndexOrThrow("trigger_type")));
        holder.mMemberData = cursor.getString(cursor.getColumnIndexOrThrow("trigger_data"));
        // Only the value 1 marks a trigger unconditional; 0 or any other value leaves it checking
        // conditions.
        holder.mUnconditional = cursor.getInt(cursor.getColumnIndexOrThrow("ignore_conditions")) == 1;
    }

    private int ignoresConditions(int position) {
        Cursor cursor = getCursor();
        // Returns the row's ignore_conditions value, or -1 when there is no cursor or the position
        // is out of range; it also moves the shared cursor to that row.
        return cursor != null && cursor.moveToPosition(position) ? cursor.getInt(cursor.getColumnIndexOrThrow("ignore_conditions")) : -1;
    }

    @Override
    public boolean isSection(int position) {
        // A header starts at row 0 and wherever the value changes, so the values 1,1,0,0 put
        // headers at rows 0 and 2; without conditions no row is a header.
        return mHasConditions && (position == 0 || ignoresConditions(position) != ignoresConditions(position - 1));
    }

    @Override
    public CharSequence getSectionHeader(int position) {
        // A -1 from a missing cursor falls through to the checking-conditions header.
        return mContext.getString(ignoresConditions(position) == 1 ? R.string.triggers_ignoring_conditions
                : R.string.triggers_checking_conditions);
    }
}
