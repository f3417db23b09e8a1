/*
 * Shows the open troubles of one alarm panel as a single list built from eight database queries,
 * plus one query for whether the device is online. onViewCreated resets the panel's stored
 * highest-index counters, asks the panel for new ones through the shared web socket, and starts
 * loaders 0 to 8. onCreateLoader maps each loader id to a table and a trouble filter.
 * onLoadFinished keeps each list cursor in mCursors by loader id and gives the adapter a
 * MergeCursor only once all eight are present. The online flag and the item count decide whether
 * the silence-troubles menu item is shown and enabled, and selecting it sends a silence request
 * chosen by device type.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.TroublesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.MobDevType;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.HelixUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own menu provider and its own loader callback, so menu state and query results meet
 * in the same fields.
 */
public class TroublesListFragment extends CustomListFragment implements MenuProvider, LoaderManager.LoaderCallbacks<Cursor> {

    // Member Constants
    public static final String ITEM_TYPE_COLUMN_NAME = "item_type";

    // Animation Constants
    private static final long DURATION = 300L;

    // Member Fields
    private final ConcurrentHashMap<Integer, Cursor> mCursors = new ConcurrentHashMap<>();
    /**
     * True only when the device row reports online = 1. It stays false until loader 0 delivers,
     * and it is false when that cursor is null or empty.
     */
    private boolean mOnline;
    /**
     * Set in onViewCreated from the device id. It picks which silence request is sent and whether
     * the menu item is visible.
     */
    private DeviceType mDeviceType;

    // Constructors
    public TroublesListFragment() {
    }

    /**
     * Puts the device id in the arguments bundle under EXTRA_DEVICE_ID, so the framework can
     * recreate the fragment with the same id.
     */
    public static TroublesListFragment newInstance(String deviceId) {
        final Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        final TroublesListFragment fragment = new TroublesListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void createAdapter() {
        // The adapter gets the same device id that the loaders filter on.
        mAdapter = new TroublesCursorAdapter(getActivity(), mDeviceId);
    }

    // Overridden Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment inside its container instead of showing it in a dialog window.
        setShowsDialog(false);
    }

    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        // The direction comes from a static field shared with LegacyPanelFragment, so this list
        // slides the same way as the panel navigation around it. The transit and nextAnim values
        // are not used.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    /**
     * Each loader id maps to one query. Id 0 reads the online column of the device row. Ids 1 to 8
     * each read one trouble source and add a constant item_type column, and any id above 7 falls
     * through to the zones query. Every query depends on mDeviceId, so it must be set before the
     * loaders start.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // The device id goes into the URI path rather than into a selection, so this query has
            // no selection arguments.
            final Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
            return new CursorLoader(requireContext(), uri, new String[]{"online"}, null, null, null);
        } else if (id == 1) {
            // Reads the panel row (alias A) joined with its partitions (alias B). A row matches
            // when any of the listed panel flags or partition flags equals 1. The item_type
            // literal is the integer resource id of the string, written as text rather than as the
            // string's words, and it is the same for every row of this query.
            final Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "join_partitions"), mDeviceId);
            return new CursorLoader(requireContext(), uri, new String[]{"'" + R.string.system + "' AS " + ITEM_TYPE_COLUMN_NAME,
                    "A._id AS _id", "A.device_id_fkey AS device_id_fkey",
                    "A.ac_failure AS ac_failure", "A.alarm_panel_cover_tamper AS alarm_panel_cover_tamper",
                    "A.alarm_panel_wall_tamper AS alarm_panel_wall_tamper",
                    "A.arming_level_names AS arming_level_names", "A.arming_level_options AS arming_level_options",
                    "A.ble_enroll_mode AS ble_enroll_mode", "A.bus_type_trouble AS bus_type_trouble",
                    "A.bus_scan AS bus_scan", "A.bus_type AS bus_type", "A.cell_interf_trouble AS cell_interf_trouble",
                    "A.cs_comm_fail AS cs_comm_fail", "A.daughter_brd_trouble AS daughter_brd_trouble",
                    "A.dealer_code_out_of_sync AS dealer_code_out_of_sync", "A.enroll_mode AS enroll_mode",
                    "A.expansion_slot_1_trouble AS expansion_slot_1_trouble",
                    "A.expansion_slot_2_trouble AS expansion_slot_2_trouble",
                    "A.expansion_slot_3_trouble AS expansion_slot_3_trouble",
                    "A.firmware_updating AS firmware_updating", "A.firmware_update_pending AS firmware_update_pending",
                    "A.helipad_trouble AS helipad_trouble",
                    "A.local_security_app_device_trouble AS local_security_app_device_trouble",
                    "A.low_battery AS low_battery", "A.low_battery_shutdown AS low_battery_shutdown",
                    "A.low_battery_zones AS low_battery_zones", "A.low_power_mode AS low_power_mode",
                    "A.mac_address AS mac_address", "A.master_code_out_of_sync AS master_code_out_of_sync",
                    "A.missing_battery AS missing_battery", "A.mobile_dev_trouble AS mobile_dev_trouble",
                    "A.panel_name AS panel_name", "A.onboard_ethernet_trouble AS onboard_ethernet_trouble",
                    "A.panel_generic_trouble AS panel_generic_trouble", "A.power_boost AS power_boost",
                    "A.power_boost_failed AS power_boost_failed", "A.program_active AS program_active",
                    "A.program_complete AS program_complete", "A.quick_bypass AS quick_bypass",
                    "A.receiver_jam AS receiver_jam", "A.server_comm_fail AS server_comm_fail",
                    "A.setup_mode AS setup_mode", "A.sub_panel_type AS sub_panel_type", "A.system_test AS system_test",
                    "A.touchpad_diag AS touchpad_diag", "A.unenrolled_module AS unenrolled_module",
                    "A.wifi_infra_trouble AS wifi_infra_trouble", "A.wifi_soft_ap_trouble AS wifi_soft_ap_trouble",
                    "B.partition_index AS partition_index", "B.alarm_report_aborted AS alarm_report_aborted",
                    "B.alarm_report_canceled AS alarm_report_canceled", "B.alarm_type AS alarm_type",
                    "B.alarm_zones AS alarm_zones", "B.armed_by_installer AS armed_by_installer",
                    "B.arming_level AS arming_level", "B.arming_level_enable AS arming_level_enable",
                    "B.arming_level_value AS arming_level_value", "B.arming_protest AS arming_protest",
                    "B.arming_protest_generic AS arming_protest_generic", "B.arming_silent AS arming_silent",
                    "B.arming_no_delay AS arming_no_delay", "B.bypassed_zones AS bypassed_zones",
                    "B.chime_mode AS chime_mode", "B.entry_exit_delay_timer AS entry_exit_delay_timer",
                    "B.fire_trouble AS fire_trouble", "B.force_arming AS force_arming",
                    "B.hardwire_trouble AS hardwire_trouble", "B.in_comm_delay AS in_comm_delay",
                    "B.in_entry_delay AS in_entry_delay", "B.in_exit_delay AS in_exit_delay",
                    "B.keyfob_trouble AS keyfob_trouble", "B.keypad_lockout AS keypad_lockout",
                    "B.keystroke_tamper AS keystroke_tamper", "B.low_batt_zones AS low_batt_zones",
                    "B.open_zones AS open_zones", "B.pinpad_trouble AS pinpad_trouble", "B.quick_arm AS quick_arm",
                    "B.ready_to_arm AS ready_to_arm", "B.siren_trouble AS siren_trouble",
                    "B.smoke_polarity_rev AS smoke_polarity_rev", "B.supervisory_zones AS supervisory_zones",
                    "B.tamper_zones AS tamper_zones", "B.trouble_beeps AS trouble_beeps",
                    "B.trouble_zones AS trouble_zones", "B.zone_reset_in_prog AS zone_reset_in_prog"}, "A.device_id_fkey = ? AND ("
                    + "A.ac_failure = 1 OR "
                    + "A.alarm_panel_cover_tamper = 1 OR "
                    + "A.alarm_panel_wall_tamper = 1 OR "
                    + "A.bus_type_trouble = 1 OR "
                    + "A.cell_interf_trouble = 1 OR "
                    + "A.cs_comm_fail = 1 OR "
                    + "A.daughter_brd_trouble = 1 OR "
                    + "A.dealer_code_out_of_sync = 1 OR "
                    + "A.expansion_slot_1_trouble = 1 OR "
                    + "A.expansion_slot_2_trouble = 1 OR "
                    + "A.expansion_slot_3_trouble = 1 OR "
                    + "A.helipad_trouble = 1 OR "
                    + "A.local_security_app_device_trouble = 1 OR "
                    + "A.low_battery = 1 OR "
                    + "A.low_battery_shutdown = 1 OR "
                    + "A.low_power_mode = 1 OR "
                    + "A.master_code_out_of_sync = 1 OR "
                    + "A.missing_battery = 1 OR "
                    + "A.mobile_dev_trouble = 1 OR "
                    + "A.onboard_ethernet_trouble = 1 OR "
                    + "A.panel_generic_trouble = 1 OR "
                    + "A.power_boost_failed = 1 OR "
                    + "A.receiver_jam = 1 OR "
                    + "A.server_comm_fail = 1 OR "
                    + "B.fire_trouble = 1 OR "
                    + "B.hardwire_trouble = 1 OR "
                    + "B.keyfob_trouble = 1 OR "
                    + "B.keypad_lockout = 1 OR "
                    + "B.keystroke_tamper = 1 OR "
                    + "B.low_batt_zones = 1 OR "
                    + "B.pinpad_trouble = 1 OR "
                    + "B.siren_trouble = 1 OR "
                    + "B.supervisory_zones = 1 OR "
                    + "B.tamper_zones = 1 OR "
                    + "B.trouble_zones = 1" + ")", new String[]{mDeviceId}, null);
        } else if (id == 2) {
            final Uri uri = HelixMobileDevicesTable.CONTENT_URI;
            // DISTINCT covers the whole row because of the star, so it drops only rows that are
            // the same in every column. This section matches the two mobile device types passed in
            // the arguments below.
            final String[] projection = new String[]{"DISTINCT '" + R.string.keypads + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            final String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "key_tamper = 1 OR "
                    + "low_batt = 1 OR "
                    + "seq_sync = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1) AND ("
                    + "type = ? OR "
                    + "type = ?)";
            // The arguments follow the placeholder order: the device id first, then the two values
            // compared with type.
            final String[] selectionArgs = new String[]{mDeviceId, MobDevType.HELIPAD.getJsonString(), MobDevType.LED_KEYPAD.getJsonString()};
            return new CursorLoader(requireContext(), uri, projection, selection, selectionArgs, null);
        } else if (id == 3) {
            final Uri uri = HelixMobileDevicesTable.CONTENT_URI;
            // Uses the same table and trouble filter as the keypad query; only the two type values
            // differ.
            final String[] projection = new String[]{"DISTINCT '" + R.string.touchpads + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            final String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "key_tamper = 1 OR "
                    + "low_batt = 1 OR "
                    + "seq_sync = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1) AND ("
                    + "type = ? OR "
                    + "type = ?)";
            final String[] selectionArgs = new String[]{mDeviceId, MobDevType.HELITOUCH.getJsonString(), MobDevType.TOUCHPAD_PRO.getJsonString()};
            return new CursorLoader(requireContext(), uri, projection, selection, selectionArgs, null);
        } else if (id == 4) {
            final Uri uri = HelixMobileDevicesTable.CONTENT_URI;
            final String[] projection = new String[]{"DISTINCT '" + R.string.bt_sirens + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            // Unlike the two queries above, key_tamper is not checked and only one type value is
            // matched.
            final String selection = "device_id_fkey = ? AND (ac_fail = 1 OR low_batt = 1 OR seq_sync = 1 OR superv_fail = 1 OR tamper = 1) AND type = ?";
            final String[] selectionArgs = new String[]{mDeviceId, MobDevType.HELIRAZOR.getJsonString()};
            return new CursorLoader(requireContext(), uri, projection, selection, selectionArgs, null);
        } else if (id == 5) {
            final Uri uri = HelixKeyFobsTable.CONTENT_URI;
            final String[] projection = new String[]{"DISTINCT '" + R.string.keyfobs + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            // Key fobs use fob_seq_sync in place of the seq_sync flag of the mobile device
            // queries.
            final String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "fob_seq_sync = 1 OR "
                    + "low_batt = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1)";
            return new CursorLoader(requireContext(), uri, projection, selection, new String[]{mDeviceId}, null);
        } else if (id == 6) {
            final Uri uri = HelixPinpadsTable.CONTENT_URI;
            final String[] projection = new String[]{"DISTINCT '" + R.string.pinpads + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            // Pinpads use pin_pad_seq_sync as their sequence flag.
            final String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "pin_pad_seq_sync = 1 OR "
                    + "low_batt = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1)";
            return new CursorLoader(requireContext(), uri, projection, selection, new String[]{mDeviceId}, null);
        } else if (id == 7) {
            final Uri uri = HelixSirensTable.CONTENT_URI;
            final String[] projection = new String[]{"DISTINCT '" + R.string.sirens + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            // Sirens match on either sequence flag or on receiver_sup_fail, as well as the usual
            // flags.
            final String selection = "device_id_fkey = ? AND (ac_fail = 1 OR panel_seq_sync = 1 OR siren_seq_sync = 1 OR low_batt = 1 OR receiver_sup_fail = 1 OR superv_fail = 1 OR tamper = 1)";
            return new CursorLoader(requireContext(), uri, projection, selection, new String[]{mDeviceId}, null);
        } else {
            // Reached by id 8 and by any other id that the branches above do not handle.
            final Uri uri = HelixZonesTable.CONTENT_URI;
            final String[] projection = new String[]{"DISTINCT '" + R.string.zones + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            final String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "general_trouble = 1 OR "
                    + "low_battery_trouble = 1 OR "
                    + "sensor_eol_trouble = 1 OR "
                    + "sensor_malfunction_trouble = 1 OR "
                    + "seq_num_out_of_sync = 1 OR "
                    + "supervisory_trouble = 1 OR "
                    + "tamper = 1)";
            return new CursorLoader(requireContext(), uri, projection, selection, new String[]{mDeviceId}, null);
        }
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu that holds the silence_trouble item used by onPrepareMenu and
        // onMenuItemSelected.
        inflater.inflate(R.menu.helix_trouble_menu, menu);
    }

    @Override
    public void onDestroyView() {
        // The map is cleared so a recreated view starts empty and waits for all eight list
        // loaders again. The loaders own the cursors and deliver them again on return.
        mCursors.clear();
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();
        // Loader 0 only updates mOnline and never touches mCursors, so it does not count toward
        // the eight list cursors.
        if (id == 0) {
            mOnline = (cursor != null) && cursor.moveToFirst() && (cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1);
        } else {
            final TroublesCursorAdapter adapter = (TroublesCursorAdapter) mAdapter;

            // The new cursor replaces the one stored for this loader id. The old cursor is closed
            // here only while the adapter holds no cursor yet; once a MergeCursor is in the
            // adapter, the replaced cursor is not closed here.
            final Cursor existingCursor = mCursors.put(id, cursor);
            if ((existingCursor != null) && (adapter.getCursor() == null)) {
                existingCursor.close();
            }

            // Eight matches loader ids 1 to 8, so adding a list loader means raising this count.
            int loaders = 8;

            // Until every list loader has answered, nothing below runs: the list stays hidden and
            // the menu is not refreshed. A loader that delivered an empty cursor still counts,
            // because its entry is present.
            if (mCursors.size() < loaders) {
                return;
            }

            Collection<Cursor> cursors = mCursors.values();
            // After the first full load, each later delivery finds eight entries already stored
            // and rebuilds the MergeCursor at once. During a refresh the merged list therefore
            // combines new cursors with older ones until all have arrived. Sections come in the
            // map's iteration order.
            adapter.swapCursor(new MergeCursor(cursors.toArray(new Cursor[0])));
        }

        // The silence item depends on the item count and on mOnline, and either may have just
        // changed.
        requireActivity().invalidateMenu();

        // Loader 0 also reaches this line, so its delivery shows the list view and ends the swipe
        // refresh even before the list cursors arrive.
        setListShown(true);
        setRefreshing(false);

        updateEmptyStatus();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The online loader holds no list cursor, so its reset leaves the list untouched.
        if (loader.getId() == 0) {
            return;
        }

        // Every cached cursor is closed and the map is emptied. The following deliveries must
        // again reach eight before the adapter gets a new MergeCursor.
        for (final Cursor cursor : mCursors.values()) {
            cursor.close();
        }

        mCursors.clear();

        final CursorRecyclerViewAdapter adapter = (CursorRecyclerViewAdapter) mAdapter;
        // The adapter drops its MergeCursor, which leaves the list empty until the next full load.
        adapter.swapCursor(null);

        setListShown(true);
        setRefreshing(false);

        updateEmptyStatus();
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.silence_trouble) {
            // The request goes out only when isConnectedAndOnline passes for this device and the
            // last online value. Devices in the new Helix family are silenced per partition;
            // CONNECT_PLUS and types matching isAlderWtp use the panel-wide request.
            if (isConnectedAndOnline(mDeviceId, mOnline)) {
                // The user for this device and partition supplies the user number sent with either
                // request.
                final HelixUser user = HelixUser.getUser(mDeviceId, mPartition);

                if (DeviceType.isNewHelixFamily(mDeviceType)) {
                    SharedWebSocket.getInstance().requestSilencePartitionTroubleBeeps(mDeviceId, user.getUserNumber(), mPartition);
                } else if (mDeviceType == DeviceType.CONNECT_PLUS || DeviceType.isAlderWtp(mDeviceType)) {
                    SharedWebSocket.getInstance().requestSilenceTroubleBeeps(mDeviceId, user.getUserNumber());
                }

                StyledSnackbar.make(mSwipe, R.string.toast_troubles_silenced, 0).show();
            }

            // Returns true for the silence item even when no request was sent, so the selection
            // counts as handled.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPrepareMenu(Menu menu) {
        // The item is shown only when the list has rows and the device is CONNECT_PLUS, matches
        // isAlderWtp, or is in the Helix family. It is enabled only when the list has rows and the
        // device was last reported online.
        menu.findItem(R.id.silence_trouble).setVisible(mAdapter.getItemCount() > 0 && (mDeviceType == DeviceType.CONNECT_PLUS || DeviceType.isAlderWtp(mDeviceType) || DeviceType.isHelixFamily(mDeviceType)));
        menu.findItem(R.id.silence_trouble).setEnabled(mAdapter.getItemCount() > 0 && mOnline);
    }

    @Override
    public void onRefresh() {
        // Restarts all nine loaders and discards their old results. The list cursors then replace
        // their map entries one at a time in onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        LoaderManager.getInstance(this).restartLoader(2, null, this);
        LoaderManager.getInstance(this).restartLoader(3, null, this);
        LoaderManager.getInstance(this).restartLoader(4, null, this);
        LoaderManager.getInstance(this).restartLoader(5, null, this);
        LoaderManager.getInstance(this).restartLoader(6, null, this);
        LoaderManager.getInstance(this).restartLoader(7, null, this);
        LoaderManager.getInstance(this).restartLoader(8, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the menu on resume so that visibility and enabled state match the current
        // online flag and item count.
        requireActivity().invalidateMenu();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The device type must be known before the menu is first prepared, because onPrepareMenu
        // reads it.
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);
        // Tying the provider to the view lifecycle removes it when the view is destroyed, so a
        // recreated view does not add a second copy.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());

        final ContentResolver resolver = requireContext().getContentResolver();
        // Sets the stored highest-index counters for every device kind on this panel's row to
        // zero, then asks the panel for the current values over the shared web socket.
        final ContentValues values = new ContentValues();
        values.put("highest_index_fob", 0);
        values.put("highest_index_mob_dev", 0);
        values.put("highest_index_pinger", 0);
        values.put("highest_index_pinpad", 0);
        values.put("highest_index_siren", 0);
        values.put("highest_index_zone", 0);

        final Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId);
        resolver.update(uri, values, null, null);
        SharedWebSocket.getInstance().requestHighestUsedIndices(mDeviceId);

        // The section headers are drawn from the adapter, which is why it is cast to
        // TroublesCursorAdapter here.
        final RecyclerSectionItemDecoration sectionItemDecoration = new RecyclerSectionItemDecoration(R.layout.list_item_section_header, false, (TroublesCursorAdapter) mAdapter);
        getListView().addItemDecoration(sectionItemDecoration);

        setEmptyText(R.string.no_attention);

        mSwipe.setEnabled(true);
        // The list stays hidden until onLoadFinished shows it.
        setListShown(false);

        // initLoader reuses a loader that already exists for an id and delivers its last result,
        // so after the view is recreated the map fills again without new queries.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
        LoaderManager.getInstance(this).initLoader(3, null, this);
        LoaderManager.getInstance(this).initLoader(4, null, this);
        LoaderManager.getInstance(this).initLoader(5, null, this);
        LoaderManager.getInstance(this).initLoader(6, null, this);
        LoaderManager.getInstance(this).initLoader(7, null, this);
        LoaderManager.getInstance(this).initLoader(8, null, this);
    }
}
