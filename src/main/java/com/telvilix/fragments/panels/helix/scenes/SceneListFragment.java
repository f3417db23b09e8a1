/*
 * Shows one text row per scene of the device, loaded in scene_index order through a CursorLoader
 * and fed into a cursor-backed RecyclerView adapter. Tapping a row starts SceneActivity with the
 * device id and the tapped row's id. The list stays hidden behind its progress state until the
 * first load finishes.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.activities.SceneActivity;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.viewholders.BaseViewHolder;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.fragments.CustomListFragment;

/**
 * The panel's scenes, as the live link reported them; a tap opens the scene.
 */
public class SceneListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    protected void createAdapter() {
        mAdapter = new CursorRecyclerViewAdapter<BaseViewHolder>() {
            @NonNull
            @Override
            public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The empty braces make an anonymous subclass of BaseViewHolder. Each row is the
                // platform's single-TextView layout, which onBindViewHolder casts back to
                // TextView.
                return new BaseViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false), SceneListFragment.this, null) {
                };
            }

            @Override
            public void onBindViewHolder(BaseViewHolder holder, Cursor cursor) {
                ((TextView) holder.itemView).setText(cursor.getString(cursor.getColumnIndexOrThrow("scene_name")));
            }
        };
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are limited to mDeviceId, which must already be set when the loader starts.
        return new CursorLoader(requireContext(), HelixScenesTable.CONTENT_URI, new String[]{"_id", "scene_name"},
                "device_id_fkey = ?", new String[]{mDeviceId}, "scene_index");
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The long row id is narrowed to int for the scene extra.
        startActivity(new Intent(getActivity(), SceneActivity.class)
                .putExtra(SceneActivity.EXTRA_DEVICE_ID, mDeviceId)
                .putExtra(SceneActivity.EXTRA_SCENE_ID, (int) id));
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        ((CursorRecyclerViewAdapter<?>) mAdapter).swapCursor(data);
        // Runs on every reload, not only the first, so the list is shown and the empty state
        // rechecked whenever the data changes.
        setListShown(true);
        updateEmptyStatus();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        ((CursorRecyclerViewAdapter<?>) mAdapter).swapCursor(null);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_scenes);
        // Hidden until onLoadFinished. The loader starts only after the view exists, because its
        // callbacks touch the list.
        setListShown(false);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
