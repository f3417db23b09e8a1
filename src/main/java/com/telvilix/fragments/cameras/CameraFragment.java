/*
 * Shows one device row as a list through CamerasCursorAdapter. The RecyclerView is built in code
 * and the adapter starts with no cursor. Every onResume queries the row for the EXTRA_DEVICE_ID
 * argument and swaps it in.
 */
package com.telvilix.fragments.cameras;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.adapters.CamerasCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.util.AsyncTask;

/**
 * A camera system's screen (argument EXTRA_DEVICE_ID): the camera's tile.
 */
public class CameraFragment extends Fragment {

    private CamerasCursorAdapter mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Created with a null cursor; the data only arrives in onResume.
        mAdapter = new CamerasCursorAdapter(requireContext(), null, AsyncTask.newCachedThreadPool(), this);
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, requireArguments().getString("EXTRA_DEVICE_ID"));
        // Requerying on each resume picks up changes made while the fragment was away. swapCursor
        // returns the replaced cursor, and it is closed here.
        Cursor old = mAdapter.swapCursor(requireContext().getContentResolver()
                .query(uri, new String[]{"_id", "device_id", "name"}, null, null, null));
        if (old != null) {
            old.close();
        }
    }
}
