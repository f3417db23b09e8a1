/*
 * Binds the rows of a scene's actions into scene-member views. The base adapter does the rest of
 * the work; this class only maps action_type to a SceneAction and keeps action_data as raw text.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;

import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Rows of helix_scene_actions, in one unheaded section.
 */
public class ActionsCursorAdapter extends BaseSceneMemberCursorAdapter {

    public ActionsCursorAdapter(Context context, String deviceId, OnItemClickListener listener) {
        super(context, deviceId, listener);
    }

    @Override
    void bindSceneMember(SceneMemberViewHolder holder, Cursor cursor) {
        // getColumnIndexOrThrow throws when a column is absent, so the query must project both
        // action_type and action_data.
        holder.mSceneMember = SceneAction.getFromValue(cursor.getString(cursor.getColumnIndexOrThrow("action_type")));
        holder.mMemberData = cursor.getString(cursor.getColumnIndexOrThrow("action_data"));
    }

    @Override
    public boolean isSection(int position) {
        return false;
    }

    @Override
    public CharSequence getSectionHeader(int position) {
        return "";
    }
}
