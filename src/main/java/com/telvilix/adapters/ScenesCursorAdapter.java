/*
 * Binds scene rows from a group's cursor: each row shows the scene name and on or off, and is
 * enabled only when the stored online flag and panel user allow it. The two setters only store
 * values, so rows already bound keep their enabled state until the list binds them again.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.users.HelixUser;

/**
 * Scene rows of a group: state holds the scene's active flag. A row takes taps only while the
 * panel is online and the signed-in user is one of its users.
 */
public class ScenesCursorAdapter extends GroupItemTypeAdapter<SceneViewHolder> {

    private HelixUser mHelixUser;
    private boolean mOnline;

    public ScenesCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(context, listener, longListener);
    }

    @NonNull
    @Override
    public SceneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SceneViewHolder(inflate(parent), mListener, mLongListener);
    }

    @Override
    public void onBindViewHolder(SceneViewHolder holder, Cursor cursor) {
        holder.mName.setText(getString(cursor, "name"));
        // Only the exact string "1" shows as on; "0", any other value or a null state shows off.
        holder.mState.setText("1".equals(getString(cursor, "state")) ? R.string.on : R.string.off);
        // A user number of 0 counts as a panel user; -1 or a null user disables the row.
        holder.itemView.setEnabled(mOnline && mHelixUser != null && mHelixUser.getUserNumber() > -1);
    }

    public void setHelixUser(HelixUser helixUser) {
        mHelixUser = helixUser;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }
}
