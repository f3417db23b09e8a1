/*
 * Base picker for scene members. Subclasses list every candidate in getMembers and filter them
 * with isOffered. notifyDatasetChanged copies the members that pass into mMembers, which alone
 * backs the count and the binding. Each row shows the member's icon and name, and the member is
 * stored both on the holder and as the view's tag.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.listeners.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of scene member a picker offers, filtered by what the panel has. A row's view carries
 * its SceneMember as the tag.
 */
abstract class SceneMemberEnumAdapter extends RecyclerView.Adapter<SceneMemberViewHolder> {

    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;
    /**
     * This stays empty until notifyDatasetChanged runs, so a new adapter shows no rows.
     */
    private final List<SceneMember> mMembers = new ArrayList<>();

    SceneMemberEnumAdapter(Context context, OnItemClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    abstract SceneMember[] getMembers();

    abstract boolean isOffered(SceneMember member);

    /**
     * Rebuilds the rows from the capability flags set so far, then redraws.
     */
    public void notifyDatasetChanged() {
        // Clearing first means a flag turned off removes its rows on the next call, and rows are
        // not added twice.
        mMembers.clear();
        for (SceneMember member : getMembers()) {
            if (isOffered(member)) {
                mMembers.add(member);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SceneMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SceneMemberViewHolder(mInflater.inflate(R.layout.list_item_scene_member, parent, false), mListener, true);
    }

    @Override
    public void onBindViewHolder(@NonNull SceneMemberViewHolder holder, int position) {
        SceneMember member = mMembers.get(position);
        holder.mSceneMember = member;
        holder.mIcon.setImageResource(member.getIconId());
        holder.mName.setText(member.getStringId());
        // A click handler can read this tag back to learn which member was chosen.
        holder.itemView.setTag(member);
    }

    @Override
    public int getItemCount() {
        return mMembers.size();
    }
}
