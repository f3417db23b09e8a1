/*
 * Shows camera tiles. Each CameraViewHolder reads its own row in processCursor and receives the
 * shared executor and the host fragment. The adapter keeps a weak set of every holder it creates,
 * so forceRefresh reaches all live tiles; reset runs on each holder as it is recycled.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.listeners.OnItemLongClickListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Camera tiles over rows with device_id and name; on its own or inside GroupItemsCursorAdapter,
 * which hands it the shared cursor through setCursor.
 */
public class CamerasCursorAdapter extends CursorRecyclerViewAdapter<CameraViewHolder> {

    private final Context mContext;
    private final OnItemLongClickListener mLongClickListener;
    private final ThreadPoolExecutor mTaskExecutor;
    private final Fragment mFragment;
    /**
     * Weak keys let holders that the RecyclerView drops be garbage-collected without being removed
     * here; newSetFromMap gives Set behaviour over the map's keys.
     */
    private final Set<CameraViewHolder> mHolders = Collections.newSetFromMap(new WeakHashMap<>());

    public CamerasCursorAdapter(Context context, OnItemLongClickListener longClickListener,
                                ThreadPoolExecutor taskExecutor, Fragment fragment) {
        mContext = context;
        mLongClickListener = longClickListener;
        mTaskExecutor = taskExecutor;
        mFragment = fragment;
    }

    /** A new snapshot (and the day's clips, once per camera) for every tile shown. */
    public void forceRefresh() {
        // Holders that sit in the recycler pool are refreshed too, since nothing removes them from
        // the set until they are collected.
        for (CameraViewHolder holder : mHolders) {
            holder.refresh();
        }
    }

    /** Takes the cursor without notifying: the adapter that shares it does. */
    public void setCursor(Cursor cursor) {
        // mDataValid follows null the same way swapCursor does, so getItemCount and binding stay
        // correct on a cursor set here.
        mCursor = cursor;
        mDataValid = cursor != null;
    }

    @NonNull
    @Override
    public CameraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CameraViewHolder holder = new CameraViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_camera, parent, false),
                mLongClickListener, mTaskExecutor, mFragment);
        mHolders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(CameraViewHolder holder, Cursor cursor) {
        holder.processCursor(cursor);
    }

    @Override
    public void onViewRecycled(@NonNull CameraViewHolder holder) {
        holder.reset();
    }
}
