/*
 * Lists the devices whose notification settings the user can manage, read from the devices content
 * provider through a cursor loader and shown by a NotificationsCursorAdapter. onCreate fixes which
 * device kinds appear from the app's camera and security feature flags, onViewCreated starts
 * loader 0, and onCreateLoader builds the query from those flags plus mDeviceId, which narrows the
 * list to one device when set. Results arrive in onLoadFinished, which swaps the cursor in and
 * stops the swipe spinner. Pull-to-refresh sends the user's device notification request and hands
 * the reply to the response handler, without touching the loader directly.
 */
package com.telvilix.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.adapters.NotificationsCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.Features;

public class NotificationsListFragment extends CustomListFragment
        implements DevicesTable, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Both flags are set only in onCreate, so a feature change takes effect only when the fragment
     * is created again.
     */
    private boolean mShowCameras;
    private boolean mShowSecurity;

    public static NotificationsListFragment newInstance(String deviceId) {
        Bundle arguments = new Bundle();
        arguments.putString("EXTRA_DEVICE_ID", deviceId);
        NotificationsListFragment fragment = new NotificationsListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void createAdapter() {
        mAdapter = new NotificationsCursorAdapter(requireContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShowCameras = Features.getInstance().doesAppSupportCameras();
        mShowSecurity = Features.getInstance().doesAppSupportSecurity();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Six queries: the outer test picks all devices or just mDeviceId, which is appended as
        // the last selection argument; the inner test picks cameras plus panels, panels only, or
        // cameras only. Every branch excludes suspended devices.
        String[] projection;

        if (TextUtils.isEmpty(mDeviceId)) {
            // A panel qualifies when its notifications flag is 1 or when at least one
            // zwave_devices row linked through device_id_fkey has a generic or specific type
            // containing "lock". For example, a panel with notifications 0 but one lock child
            // still appears. Cameras need no such test, and sorting on is_camera puts is_camera 0
            // rows ahead of is_camera 1 rows.
            if (mShowSecurity && mShowCameras) {
                projection = new String[]{"_id", "device_id", "name", "notifications", "push_enabled"};

                return new CursorLoader(requireContext(), CONTENT_URI, projection,
                        "suspended = 0 AND "
                                + "(is_camera = 1 OR "
                                + "(is_panel = 1 AND "
                                + "(notifications = 1 OR "
                                + "(SELECT COUNT(*) FROM zwave_devices"
                                + " WHERE device_id_fkey = device_id"
                                + " AND (generic_type LIKE ? OR specific_type LIKE ?)) > 0)))",
                        new String[]{"%lock%", "%lock%"}, "is_camera, name");
            } else if (mShowSecurity) {
                // Security only: cameras drop out, and only qualifying panels remain, sorted by
                // name.
                projection = new String[]{"_id", "device_id", "name", "notifications", "push_enabled"};

                return new CursorLoader(requireContext(), CONTENT_URI, projection,
                        "suspended = 0 AND "
                                + "is_panel = 1 AND "
                                + "(notifications = 1 OR "
                                + "(SELECT COUNT(*) FROM zwave_devices"
                                + " WHERE device_id_fkey = device_id"
                                + " AND (generic_type LIKE ? OR specific_type LIKE ?)) > 0)",
                        new String[]{"%lock%", "%lock%"}, "name");
            } else {
                // Reached whenever security is off, whatever mShowCameras holds, so the list then
                // contains only cameras.
                projection = new String[]{"_id", "device_id", "name", "notifications"};

                return new CursorLoader(requireContext(), CONTENT_URI, projection,
                        "suspended = 0 AND is_camera = 1",
                        null, "name");
            }
        } else {
            // Same three cases as above, each with device_id = ? appended and mDeviceId added as
            // the final selection argument, so only rows for that device remain.
            if (mShowSecurity && mShowCameras) {
                projection = new String[]{"_id", "device_id", "name", "notifications", "push_enabled"};

                return new CursorLoader(requireContext(), CONTENT_URI, projection,
                        "suspended = 0 AND "
                                + "(is_camera = 1 OR "
                                + "(is_panel = 1 AND "
                                + "(notifications = 1 OR "
                                + "(SELECT COUNT(*) FROM zwave_devices"
                                + " WHERE device_id_fkey = device_id"
                                + " AND (generic_type LIKE ? OR specific_type LIKE ?)) > 0))) AND device_id = ?",
                        new String[]{"%lock%", "%lock%", mDeviceId}, "is_camera, name");
            } else if (mShowSecurity) {
                projection = new String[]{"_id", "device_id", "name", "notifications", "push_enabled"};

                return new CursorLoader(requireContext(), CONTENT_URI, projection,
                        "suspended = 0 AND "
                                + "is_panel = 1 AND "
                                + "(notifications = 1 OR "
                                + "(SELECT COUNT(*) FROM zwave_devices"
                                + " WHERE device_id_fkey = device_id"
                                + " AND (generic_type LIKE ? OR specific_type LIKE ?)) > 0) AND device_id = ?",
                        new String[]{"%lock%", "%lock%", mDeviceId}, "name");
            } else {
                projection = new String[]{"_id", "device_id", "name", "notifications", "push_enabled"};

                return new CursorLoader(requireContext(), CONTENT_URI, projection,
                        "suspended = 0 AND is_camera = 1 AND device_id = ?",
                        new String[]{mDeviceId}, "name");
            }
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The cast holds because createAdapter builds a NotificationsCursorAdapter.
        NotificationsCursorAdapter adapter = (NotificationsCursorAdapter) mAdapter;
        adapter.swapCursor(data);

        // Stops the spinner that a pull started, ahead of the 5 second fallback in onRefresh when
        // a load lands first.
        mSwipe.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        NotificationsCursorAdapter adapter = (NotificationsCursorAdapter) mAdapter;
        // Drops the adapter's reference so it never reads a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onRefresh() {
        // The request and its response handling run as one task on App.sMainExecutor; this method
        // returns without waiting for it.
        App.sMainExecutor.execute(() ->
                AlulaResponse.handleDeviceNotifications(AlulaRequest.getUserDeviceNotifications()));

        // Fallback that clears the spinner 5 seconds after the pull even if no load finishes, for
        // example when the fetch fails or changes nothing.
        mSwipe.postDelayed(() -> mSwipe.setRefreshing(false), 5000L);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipe.setEnabled(true);

        // initLoader reuses an existing loader 0 after a configuration change instead of querying
        // again, so onCreateLoader runs only when no loader 0 exists yet.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    public void reload() {
        // Redraws rows from the current cursor without querying the provider again.
        mAdapter.notifyDataSetChanged();
    }
}
