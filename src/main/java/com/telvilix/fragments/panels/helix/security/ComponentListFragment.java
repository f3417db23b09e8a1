/*
 * Shows the zones and peripherals of one panel partition as a single list, while the panel's
 * online state and the partition's arming level and chime mode feed the click handler.
 * onViewCreated starts loader 0 for the device row, loader 1 for the partition row, and a set of
 * component loaders with ids 2 to 8 chosen by the list type. Each component cursor is stored under
 * its loader id. Only once as many cursors have arrived as the list type counts are they merged in
 * a fixed order and swapped into the adapter. Long clicks go to ComponentClickHandler by row type,
 * and refreshes ask the shared web socket for current data, also triggered by failure broadcasts
 * for this device.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.ComponentsCursorAdapter;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPartitionsTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the callback for every loader it starts, so each callback branches on the loader id: 0
 * and 1 update state, and 2 and above feed the merged list.
 */
public class ComponentListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Alias given to a literal column holding a string resource id, so every merged row records
     * which kind of component it is.
     */
    public static final String COMPONENT_TYPE_COLUMN_NAME = "item_type";
    /**
     * Alias for a second resource-id literal that groups rows under a heading; it can differ from
     * the type, as with mobile devices shown under keypads.
     */
    public static final String COMPONENT_SECTION_COLUMN_NAME = "section";

    DeviceType mDeviceType;
    ListType   mListType;
    /**
     * Optional list of values that narrows the zone query; null or empty adds no zone condition at
     * all.
     */
    String[]   mZoneFilter    = null;

    /**
     * Component cursors keyed by loader id (2 to 8); its size is compared against the list type's
     * cursor count to decide when to merge.
     */
    final ConcurrentHashMap<Integer, Cursor> mCursors = new ConcurrentHashMap<>();

    private ComponentClickHandler mClickHandler;
    private boolean               mChimesEnabled;
    private boolean               mOnline;

    /**
     * Both fixed placeholders are bound by the caller to the device id and partition; filter
     * values are written inline as escaped SQL literals, not as extra arguments. With filter
     * values x and y on a new Helix family panel the result ends in AND ((ui_type_user IS NULL AND
     * ui_type IN ('x', 'y')) OR ui_type_user IN ('x', 'y')); on other panels it ends in AND
     * (device_type IN ('x', 'y')).
     */
    String buildSelectionClause() {
        StringBuilder selection = new StringBuilder();

        selection.append("device_id_fkey").append(" = ?").append(" AND ")
                 .append("partition_index_fkey").append(" = ?");

        if (mZoneFilter != null && mZoneFilter.length != 0) {
            // Opens the outer group, which the final "))" after the second value loop closes
            // together with its IN list.
            selection.append(" AND (");

            // add to the selection string based on the number of zone values to filter by
            if (DeviceType.isNewHelixFamily(mDeviceType)) {
                // the user's custom UI type overrides the default UI type
                selection.append("(")
                         .append("ui_type_user")
                         .append(" IS NULL")
                         .append(" AND ")
                         .append("ui_type")
                         .append(" IN (");

                // First value loop: matches the default UI type, but only for rows where the user
                // has not set their own type.
                for (int i = 0; i < mZoneFilter.length; i++) {
                    if (i > 0) { selection.append(", "); }
                    DatabaseUtils.appendEscapedSQLString(selection, mZoneFilter[i]);
                }

                // Closes the IN list and the IS NULL group, then leaves an IN list open for the
                // shared loop below.
                selection.append("))");
                selection.append(" OR ")
                         .append("ui_type_user")
                         .append(" IN (");
            } else {
                selection.append("device_type").append(" IN (");
            }

            // Shared by both branches: fills ui_type_user IN on new Helix panels, or device_type
            // IN on others.
            for (int i = 0; i < mZoneFilter.length; i++) {
                if (i > 0) { selection.append(", "); }
                DatabaseUtils.appendEscapedSQLString(selection, mZoneFilter[i]);
            }

            selection.append("))");
        }

        return selection.toString();
    }

    @Override
    protected void createAdapter() {
        // The fragment is passed twice, which suggests it serves as two separate callbacks for the
        // adapter.
        mAdapter = new ComponentsCursorAdapter(getActivity(), mDeviceId, this, this);
        ((ComponentsCursorAdapter) mAdapter).setFragmentManager(getChildFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Resolved from the device id before any loader runs, because buildSelectionClause
        // branches on it.
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);
        setShowsDialog(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        final Loader<Cursor> result;

        // The only query here that does not filter by partition: it reads the device row addressed
        // by its id in the URI.
        if (i == 0) {
            // determine whether or not the panel is online
            // projection only needs the online column and
            // we're looking for only the specific device
            // that we have an ID for
            result =
                    new CursorLoader(requireContext(),
                            Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                            new String[]{
                                    "online"
                            }, null, null, null);
        } else if (i == 1) {
            // get whether or not chimes are enabled and the current partition's arming level
            result =
                    new CursorLoader(requireContext(),
                            HelixPartitionsTable.CONTENT_URI,
                            new String[]{
                                    "chime_mode",
                                    "arming_level"
                            },
                            "device_id_fkey" + " = ?" +
                            " AND " +
                            "partition_index" + " = ?",
                            new String[]{
                                    mDeviceId,
                                    String.valueOf(mPartition)
                            }, null);
        } else if (i == 2) {
            // The resource id is an int concatenated into a quoted SQL literal, so each row
            // carries the id as a constant. The CASE yields the user's UI type when set and the
            // default otherwise, under the name ui_type, so readers see one effective column. Rows
            // are ordered by name_sort, then zone_index.
            result = new CursorLoader(requireContext(), HelixZonesTable.CONTENT_URI, new String[]{
                    "'" + R.string.zones + "'" + " AS " + COMPONENT_TYPE_COLUMN_NAME,
                    "'" + R.string.zones + "'" + " AS " + COMPONENT_SECTION_COLUMN_NAME,
                    "_id",
                    "device_id_fkey",
                    "partition_index_fkey",
                    "zone_index",
                    "name",
                    "open",
                    "alarm",
                    "momentary_open",
                    "ac_fail",
                    "low_temp",
                    "high_temp",
                    "tamper",
                    "low_battery_trouble",
                    "sensor_eol_trouble",
                    "general_trouble",
                    "sensor_malfunction_trouble",
                    "supervisory_trouble",
                    "protesting",
                    "bypassed",
                    "chatty",
                    "device_data",
                    "input_index",
                    "device_type_data",
                    "device_type",
                    "CASE WHEN " +
                    "ui_type_user" +
                    " IS NULL THEN " +
                    "ui_type" +
                    " ELSE " +
                    "ui_type_user" +
                    " END" +
                    " AS " +
                    "ui_type"
            }, buildSelectionClause(), new String[]{mDeviceId, String.valueOf(
                    mPartition)}, "name_sort" + ", " + "zone_index");
        } else if (i == 3) {
            // Helix key fobs cursor loader
            result =
                    new CursorLoader(requireContext(), HelixKeyFobsTable.CONTENT_URI, new String[]{
                            "'" + R.string.keyfobs + "'" + " AS " + COMPONENT_TYPE_COLUMN_NAME,
                            "'" + R.string.keyfobs + "'" + " AS " + COMPONENT_SECTION_COLUMN_NAME,
                            "*"
                    }, "device_id_fkey" + " = ?" + " AND " +
                       "partition_index_fkey" + " = ?",
                            new String[]{mDeviceId, String.valueOf(mPartition)},
                            "fob_index");
        } else if (i == 4) {
            // Helix pin pads cursor loader
            result =
                    new CursorLoader(requireContext(), HelixPinpadsTable.CONTENT_URI, new String[]{
                            "'" + R.string.pinpads + "'" + " AS " + COMPONENT_TYPE_COLUMN_NAME,
                            "'" + R.string.keypads + "'" + " AS " + COMPONENT_SECTION_COLUMN_NAME,
                            "*"
                    }, "device_id_fkey" + " = ?" + " AND " +
                       "partition_index_fkey" + " = ?",
                            new String[]{mDeviceId, String.valueOf(mPartition)},
                            "pin_pad_index");
        } else if (i == 5) {
            // Helix sirens cursor loader
            result =
                    new CursorLoader(requireContext(), HelixSirensTable.CONTENT_URI, new String[]{
                            "'" + R.string.sirens + "'" + " AS " + COMPONENT_TYPE_COLUMN_NAME,
                            "'" + R.string.sirens + "'" + " AS " + COMPONENT_SECTION_COLUMN_NAME,
                            "*"
                    }, "device_id_fkey" + " = ?" + " AND " +
                       "partition_index_fkey" + " = ?",
                            new String[]{mDeviceId, String.valueOf(mPartition)},
                            "siren_index");
        } else if (i == 6) {
            // Helix keypad mobile devices cursor loader
            result = new CursorLoader(requireContext(), HelixMobileDevicesTable.CONTENT_URI,
                    new String[]{
                            "'" + R.string.mobile_devices + "'" + " AS " + COMPONENT_TYPE_COLUMN_NAME,
                            "'" + R.string.keypads + "'" + " AS " + COMPONENT_SECTION_COLUMN_NAME,
                            "*"
                    },
                    "device_id_fkey" + " = ?" + " AND " +
                    "partition_index_fkey" + " = ?" + " AND " +
                    "(" + "type" + " = ?" + " OR " +
                    "type" + " = ?" + ")",
                    new String[]{
                            mDeviceId, String.valueOf(mPartition), "Helipad",
                            "LED Keypad"
                    }, "mob_dev_index");
        } else if (i == 7) {
            // Helix sirens from the mobile devices table cursor loader
            result = new CursorLoader(requireContext(), HelixMobileDevicesTable.CONTENT_URI,
                    new String[]{
                            "'" + R.string.mobile_devices + "'" + " AS " +
                            COMPONENT_TYPE_COLUMN_NAME,
                            "'" + R.string.sirens + "'" + " AS " + COMPONENT_SECTION_COLUMN_NAME,
                            "*"
                    },
                    "device_id_fkey" + " = ?" + " AND " +
                    "partition_index_fkey" + " = ?" + " AND " +
                    "type" + " = ?",
                    new String[]{
                            mDeviceId, String.valueOf(mPartition), "HeliRazor Siren"
                    }, "mob_dev_index");
        } else {
            // Helix touchpads from the mobile devices table cursor loader
            result = new CursorLoader(requireContext(), HelixMobileDevicesTable.CONTENT_URI,
                    new String[]{
                            "'" + R.string.mobile_devices + "'" + " AS " + COMPONENT_TYPE_COLUMN_NAME,
                            "'" + R.string.touchpads + "'" + " AS " + COMPONENT_SECTION_COLUMN_NAME,
                            "*"
                    },
                    "device_id_fkey" + " = ?" + " AND " +
                    "partition_index_fkey" + " = ?" + " AND " +
                    "(" + "type" + " = ?" + " OR " +
                    "type" + " = ?" + ")",
                    new String[]{
                            mDeviceId, String.valueOf(mPartition), "HeliTouch",
                            "Touchpad Pro"
                    }, "mob_dev_index");
        }

        // Ids 8 and above all fall to the last branch, which loads touchpads.
        return result;
    }

    @Override
    public void onDestroyView() {
        // Forgetting the stored cursors means a recreated view waits for every component loader to
        // deliver again before merging.
        mCursors.clear();

        super.onDestroyView();
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id) {
        // The view type is compared against the same string resource ids that the loaders write
        // into the type column.
        final int type = mAdapter.getItemViewType(position);
        final int section = ((ComponentsCursorAdapter) mAdapter).getSection(position);

        // Zone long clicks also need the current chime state, which is set from the partition
        // loader.
        if (type == R.string.zones) {
            mClickHandler.handleZoneLongClick(mChimesEnabled, view, mPartition, id);
        } else if (type == R.string.mobile_devices) {
            mClickHandler.handleMobileDeviceLongClick(section, view, mPartition, id);
        } else {
            // Any other type, such as key fobs, pin pads or sirens, is passed along with its
            // section so the handler can tell them apart.
            mClickHandler.handlePeripheralLongClick(section, type, view, mPartition, id);
        }

        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader id picks the branch, matching the ids given to initLoader in onViewCreated.
        final int id = loader.getId();

        // A missing cursor, an empty result or any value other than 1 all leave the panel marked
        // offline.
        if (id == 0) {
            // the first loader is for the panel, just read the value of the online column
            mOnline = data != null &&
                      data.moveToFirst() &&
                      data.getInt(data.getColumnIndexOrThrow("online")) == 1;
            // reflect the change in the list and the click handler
            mClickHandler.setOnline(mOnline);
            // Rows are redrawn so that their appearance can follow the new online state.
            mAdapter.notifyDataSetChanged();
        } else if (id == 1) {
            // With no partition row, the arming level and chime flag keep their previous values.
            if (data != null && data.moveToFirst()) {
                // the second loader is for the partition (arming level/chime status)
                ArmingLevel armingLevel = ArmingLevel.getFromValue(data.getInt(
                        data.getColumnIndexOrThrow("arming_level")));
                // reflect the changes in the list, options menu, and the click handler
                mClickHandler.setArmingLevel(armingLevel);
                mAdapter.notifyDataSetChanged();
                // Set after the redraw but before the menu is rebuilt; the next long click on a
                // zone reads this value.
                mChimesEnabled = data.getInt(
                        data.getColumnIndexOrThrow("chime_mode")) == 1;
                requireActivity().invalidateMenu();
            }
        } else {
            final ComponentsCursorAdapter adapter = ((ComponentsCursorAdapter) mAdapter);
            // put returns the cursor previously stored under this id, or null on that id's first
            // delivery.
            final Cursor oldCursor = mCursors.put(id, data);

            // avoid dangling cursor references
            if (oldCursor != null && adapter.getCursor() == null) { oldCursor.close(); }

            // combine the individual cursors if we have them all
            if (mCursors.size() < mListType.getCursorCount()) { return; }

            // Every entry is filled, because the merge is reached only after all loaders started
            // for this list type have delivered.
            final Cursor[] result;
            // merge cursors from ListType.ZONES, ListType.BOTH, or ListType.PERIPHERALS
            if (mListType == ListType.ZONES) {
                result = new Cursor[]{
                        mCursors.get(2)
                };
            } else if (mListType == ListType.PERIPHERALS) {
                // Sirens (5) come after keypad mobile devices (6) so the two keypad-section
                // sources and the two siren-section sources each sit next to each other.
                result = new Cursor[]{
                        // key fobs
                        mCursors.get(3),
                        // pin pads
                        mCursors.get(4),
                        // keypad mobile devices
                        mCursors.get(6),
                        // sirens
                        mCursors.get(5),
                        // siren mobile devices
                        mCursors.get(7),
                        // touchpads
                        mCursors.get(8),
                };
            } else {
                // Same peripheral order as above, with zones placed first.
                result = new Cursor[]{
                        // zones
                        mCursors.get(2),
                        // key fobs
                        mCursors.get(3),
                        // pin pads
                        mCursors.get(4),
                        // keypad mobile devices
                        mCursors.get(6),
                        // sirens
                        mCursors.get(5),
                        // siren mobile devices
                        mCursors.get(7),
                        // touchpads
                        mCursors.get(8),
                };
            }

            // Rows keep their type and section columns from the source queries, so the adapter can
            // tell the sources apart inside the merged cursor.
            adapter.swapCursor(new MergeCursor(result));
        }

        // Reached by loaders 0 and 1, and by the component branch only after a merge; the early
        // return above skips these steps.
        requireActivity().invalidateMenu();
        setListShown(true);
        setRefreshing(false);
        updateEmptyStatus();
    }

    /**
     * A reset of any single component loader clears the whole list, not just that loader's cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // the panel and partition loaders don't hold any component cursors
        if (loader.getId() < 2) { return; }

        // Every stored cursor is closed before the map is emptied and the adapter is given null.
        for (Cursor c : mCursors.values()) { c.close(); }

        mCursors.clear();

        ((CursorRecyclerViewAdapter) mAdapter).swapCursor(null);
        setListShown(true);
        setRefreshing(false);
        updateEmptyStatus();
    }

    @Override
    public void onRefresh() {
        // No request is sent while disconnected, while the panel is offline, or in demo mode; the
        // spinner is simply cleared.
        if (!isConnectedAndOnline(mDeviceId, mOnline) || App.sDemoMode) {
            setRefreshing(false);
            return;
        }

        setRefreshing(true);

        // The web socket request runs on the shared executor instead of the calling thread; new
        // data arrives later through the loaders.
        App.sMainExecutor.execute(() -> SharedWebSocket.getInstance()
                                                       .getCurrentHelixData(mDeviceId));

        // remove the refreshing spinner after a set amount of time in case the refresh fails
        getView().postDelayed(() -> setRefreshing(false), 10000L);
    }

    /**
     * Both connection callbacks only redraw rows, so the adapter can reflect the current
     * connection state.
     */
    @Override
    protected void onSocketConnected() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSocketDisconnected() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The same three actions are checked again in the receiver before it acts.
        final IntentFilter intentFilter = new IntentFilter("ACTION_ZONE_BYPASS_FAILED");
        intentFilter.addAction("ACTION_BYPASS_NOT_ALLOWED");
        intentFilter.addAction("ACTION_INVALID_ACCESS_CODE");
        mBroadcastMan.registerReceiver(mReceiver, intentFilter);

        // Brings the rows in line with the socket state as the fragment starts, since a change may
        // have happened while it was stopped.
        if (SharedWebSocket.getInstance().isConnected()) {
            onSocketConnected();
        } else {
            onSocketDisconnected();
        }
    }

    @Override
    public void onStop() {
        // The click handler is destroyed here and only rebuilt in onViewCreated.
        mClickHandler.destroy();
        mBroadcastMan.unregisterReceiver(mReceiver);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before any loader starts, because onLoadFinished calls the handler for loaders 0
        // and 1.
        mClickHandler = new ComponentClickHandler(
                requireContext(), getChildFragmentManager(), mDeviceId
        );

        // mListType must already be set when this returns; otherwise view creation fails with the
        // exception below. The base version only sets the empty text.
        setListParameters();

        if (mListType == null) { throw new IllegalArgumentException("You must declare a list type."); }

        mSwipe.setEnabled(true);

        // The list stays hidden until the first onLoadFinished shows it.
        setListShown(false);

        // initialize the loaders
        LoaderManager.getInstance(this).initLoader(0, null, this);
        // Loaders 0 and 1 are not counted in mCursors, so they never take part in the merge
        // threshold.
        LoaderManager.getInstance(this).initLoader(1, null, this);

        // Each branch starts exactly as many component loaders as its ListType cursor count: 1, 6
        // and 7.
        if (mListType == ListType.ZONES) {
            LoaderManager.getInstance(this).initLoader(2, null, this);
        } else if (mListType == ListType.PERIPHERALS) {
            // key fobs
            LoaderManager.getInstance(this).initLoader(3, null, this);
            // pin pads
            LoaderManager.getInstance(this).initLoader(4, null, this);
            // sirens
            LoaderManager.getInstance(this).initLoader(5, null, this);
            // keypad mobile devices
            LoaderManager.getInstance(this).initLoader(6, null, this);
            // siren mobile devices
            LoaderManager.getInstance(this).initLoader(7, null, this);
            // touchpads
            LoaderManager.getInstance(this).initLoader(8, null, this);
        } else if (mListType == ListType.BOTH) {
            // BOTH starts zones and all six peripheral loaders, ids 2 to 8.
            LoaderManager.getInstance(this).initLoader(2, null, this);

            LoaderManager.getInstance(this).initLoader(3, null, this);
            LoaderManager.getInstance(this).initLoader(4, null, this);
            LoaderManager.getInstance(this).initLoader(5, null, this);
            LoaderManager.getInstance(this).initLoader(6, null, this);
            LoaderManager.getInstance(this).initLoader(7, null, this);
            LoaderManager.getInstance(this).initLoader(8, null, this);
        }
    }

    /**
     * The zones empty text is applied by default.
     */
    protected void setListParameters() {
        // set the default empty text for the list
        setEmptyText(R.string.no_security_zones);
    }

    /**
     * Each constant's count must equal the number of component loaders started for it in
     * onViewCreated, or the merge in onLoadFinished never runs.
     */
    public enum ListType {
        ZONES(1),
        PERIPHERALS(6),
        BOTH(7);

        private final int mCursorCount;

        ListType(int cursors) {
            mCursorCount = cursors;
        }

        public int getCursorCount() {
            return mCursorCount;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
     * fragment is started.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");

            // A broadcast with no action or no device id is ignored.
            if (TextUtils.isEmpty(action) || TextUtils.isEmpty(deviceId)) { return; }

            // Broadcasts for other panels are ignored.
            if (!deviceId.equals(mDeviceId)) { return; }

            // The invalid access code action gets its own message; both bypass actions share the
            // bypass-failed message. The list is then refreshed.
            if (action.equals("ACTION_ZONE_BYPASS_FAILED") || action.equals("ACTION_BYPASS_NOT_ALLOWED")
                    || action.equals("ACTION_INVALID_ACCESS_CODE")) {
                // notify the user of the failure, a wrong PIN by name
                StyledSnackbar.make(getListView(), action.equals("ACTION_INVALID_ACCESS_CODE") ? R.string.invalid_access_code : R.string.zone_bypass_failed,
                        Snackbar.LENGTH_LONG
                ).show();

                // force a refresh of the list
                onRefresh();
            }
        }
    };
}
