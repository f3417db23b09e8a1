/*
 * Runs the long-press popup menus for the zones, peripherals and mobile devices of one security
 * panel, and carries out the action the user picks. Each handle…LongClick method stores the
 * selected item in fields (index, partition, view, section and view type). It reads that item's
 * row from the content provider to fill in the name and the menu state, then shows a popup whose
 * clicks come back to onMenuItemClick. Actions write local rows through the ContentResolver and
 * send requests over SharedWebSocket. Unenroll and notification requests run on a private thread
 * pool. Call setArmingLevel and setOnline before a zone long-click so the bypass item can use
 * them, and call destroy when finished.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.EventType;
import com.telvilix.enums.TaggedItemType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.Component;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.enums.helix.SubPanelType;
import com.telvilix.enums.helix.UiType;
import com.telvilix.enums.wtp.WtpZoneChime;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.util.TagHandler;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.notifications.NotificationWizardFactory;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every popup it shows and as the completion listener of the
 * notification wizard. Selection fields set when a popup opens are read again when one of its
 * items is clicked or a dialog is confirmed, so only one selection is live at a time.
 */
public class ComponentClickHandler implements PopupMenu.OnMenuItemClickListener, WizardCompleteListener {

    private static final String TAG = "ComponentClickHandler";

    /**
     * Runs the network requests and the provider writes that depend on their result. After destroy
     * calls shutdown, queued tasks still finish but new tasks are rejected.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    private final Context mContext;
    private final ContentResolver mResolver;
    private final String mDeviceId;
    private final DeviceType mDeviceType;
    private final FragmentManager mFragMan;

    /**
     * Starts as the user looked up without a partition. handleZoneLongClick replaces it with the
     * user for the zone's partition, and later peripheral and bypass actions keep using whichever
     * user was set last.
     */
    private HelixUser mHelixUser;
    /**
     * Holds the most recently shown dialog so destroy can dismiss it.
     */
    private AlertDialog mAlert;
    /**
     * Set only through setOnline. Its default of false keeps zone bypass disabled until a caller
     * reports the panel online, even while the socket is connected.
     */
    private boolean mOnline;
    /**
     * Overwritten by every long-click handler and read by the menu, dialog and background actions.
     */
    private int mSelectedComponentIndex;
    private String mSelectedComponentName;
    private View mSelectedView;

    /**
     * Chooses the hint and title of the rename dialog when the view type is not zones.
     */
    private int mSelectedSection;
    /**
     * Chooses between the zone and peripheral paths on delete and rename. Zone clicks set it to
     * R.string.zones, mobile-device clicks to R.string.mobile_devices, and peripheral clicks to
     * the caller's viewType.
     */
    private int mSelectedViewType;
    private int mSelectedComponentPartition;
    /**
     * The zone's full option set, rebuilt only when a zone row is found and the zone reaches the
     * chime section of handleZoneLongClick. Otherwise it keeps the value from an earlier zone
     * click. Chime and announcement clicks change one key and send the whole object.
     */
    private JSONObject mZoneValues;
    /**
     * Read during zone bypass gating. It stays null until setArmingLevel is called, and then no
     * LEVEL_1 comparison matches.
     */
    private ArmingLevel mArmingLevel;
    /**
     * Held while a notification wizard runs, and cleared when the wizard is canceled or completes.
     */
    private Wizard mWizard;

    /**
     * The device type is derived from the id once here. The initial user has no partition, unlike
     * the one used after a zone click.
     */
    public ComponentClickHandler(Context context, FragmentManager fragMan, String deviceId) {
        mContext = context;
        mDeviceId = deviceId;
        mDeviceType = DeviceType.determineDeviceType(deviceId);
        mFragMan = fragMan;
        mHelixUser = HelixUser.getUser(deviceId);
        mResolver = context.getContentResolver();
    }

    /**
     * Creates a server push-notification record for the selected zone, then mirrors it into
     * NotificationsTable. The response's data.type becomes event_type, data.id becomes _id,
     * attributes.zoneIndex becomes device_type_id, and attributes.zoneStatus is stored as JSON
     * text in event. A missing key throws, the exception is logged, and no row is inserted.
     */
    private void createNotification(final JSONObject zoneStatus) {
        // The index is copied before queueing so that a selection made while the task waits does
        // not change which zone is used.
        final int index = mSelectedComponentIndex;
        mTaskExecutor.execute(() -> {
            String response = AlulaRequest.createNotification(mDeviceId, index, zoneStatus, PushNoticeType.ZONES);
            // A null or empty response is treated as failure, and nothing is stored locally.
            if (TextUtils.isEmpty(response)) {
                return;
            }
            try {
                JSONObject data = new JSONObject(response).getJSONObject("data");
                JSONObject attributes = data.getJSONObject("attributes");
                ContentValues values = new ContentValues();
                values.put("device_id_fkey", attributes.getString("deviceId"));
                values.put("device_type_id", attributes.getInt("zoneIndex"));
                values.put("event_type", data.getString("type"));
                values.put("event", attributes.getJSONObject("zoneStatus").toString());
                values.put("_id", data.getString("id"));
                values.put("push_enabled", attributes.getBoolean("pushEnabled"));
                mResolver.insert(NotificationsTable.CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Called when the owner goes away. Queued tasks may still run and write to the resolver after
     * this returns.
     */
    public void destroy() {
        mTaskExecutor.shutdown();

        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    /**
     * Switches push on or off for an existing notification id. The local row is updated only when
     * the server returns a non-empty response, and desired_push is cleared to null in the same
     * write.
     */
    private void enableNotification(final String id, final boolean enabled) {
        mTaskExecutor.execute(() -> {
            if (TextUtils.isEmpty(AlulaRequest.enableNotification(id, enabled, PushNoticeType.ZONES))) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("push_enabled", enabled);
            values.putNull("desired_push");
            mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{id});
        });
    }

    /**
     * Opens the mobile-device menu. The view type is fixed to mobile_devices, so a name confirmed
     * in showSimpleRenameDialog goes to renameMobileDevice.
     */
    public void handleMobileDeviceLongClick(int section, View view, int partition, long index) {
        mSelectedSection = section;
        mSelectedViewType = R.string.mobile_devices;
        mSelectedView = view;
        mSelectedComponentIndex = (int) index;
        mSelectedComponentName = null;
        mSelectedComponentPartition = partition;

        // The name is matched on device, partition and index. If no row matches, the name stays
        // null, the rename dialog opens empty, and any non-blank entry counts as a change.
        Cursor cursor = mResolver.query(HelixMobileDevicesTable.CONTENT_URI, new String[]{
                "name"
        }, "device_id_fkey = ? AND partition_index_fkey = ? AND mob_dev_index = ?",
                new String[]{mDeviceId, String.valueOf(mSelectedComponentPartition), String.valueOf(mSelectedComponentIndex)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mSelectedComponentName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            }
            cursor.close();
        }

        // The popup is anchored to the view's component_options child, so every view passed in
        // must contain that id.
        BrandablePopupMenu popupMenu = new BrandablePopupMenu(mContext, view.findViewById(R.id.component_options));
        popupMenu.inflate(R.menu.mobile_device_popup_menu);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Chooses between creating and toggling a notification. For example, a status with no id and
     * pushEnabled true is created; with no id and pushEnabled false, nothing happens; with id "n1"
     * and pushEnabled false, enableNotification("n1", false) runs. optString returns "" for a
     * missing id, which counts as a new record.
     */
    private void handleNotificationChange(JSONObject zone) {
        String id = zone.optString("id");
        boolean push = zone.optBoolean("pushEnabled");

        // these local-only values are not sent with the notification
        zone.remove("id");
        zone.remove("pushEnabled");

        // A missing id means no server record exists yet, so one is created only when push is
        // wanted.
        if (TextUtils.isEmpty(id)) {
            if (push) createNotification(zone);
        } else {
            enableNotification(id, push);
        }
    }

    /**
     * Opens the peripheral menu. Only keyfobs on Alder WTP panels, opened by an account user, get
     * a visible rename item and a name read from HelixKeyFobsTable.
     */
    public void handlePeripheralLongClick(int section, int viewType, View view, int partition, long index) {
        final boolean isKeyFob = DeviceType.isAlderWtp(mDeviceType) && mHelixUser.isAccountUser() && viewType == R.string.keyfobs;
        mSelectedSection = section;
        mSelectedViewType = viewType;
        mSelectedView = view;
        mSelectedComponentIndex = (int) index;
        mSelectedComponentName = null;
        mSelectedComponentPartition = partition;

        BrandablePopupMenu popupMenu = new BrandablePopupMenu(mContext, view.findViewById(R.id.component_options));
        popupMenu.inflate(R.menu.peripheral_popup_menu);
        popupMenu.setOnMenuItemClickListener(this);
        Menu menu = popupMenu.getMenu();

        final MenuItem rename = menu.findItem(R.id.rename_component);
        if (isKeyFob) {
            Cursor cursor = mResolver.query(HelixKeyFobsTable.CONTENT_URI, new String[]{
                    "name"
            }, "device_id_fkey = ? AND partition_index_fkey = ? AND fob_index = ?",
                    new String[]{mDeviceId, String.valueOf(mSelectedComponentPartition), String.valueOf(mSelectedComponentIndex)}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mSelectedComponentName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                }
                cursor.close();
            }
            // Rename is allowed only while the shared socket reports a connection.
            rename.setEnabled(SharedWebSocket.getInstance().isConnected());
        }
        rename.setVisible(isKeyFob);
        // A null intent marks this rename item as the keyfob one. On Alder WTP, onMenuItemClick
        // sends a null-intent rename to renameKeyfob, while the zone menu's rename carries a
        // non-null intent.
        rename.setIntent(null);

        // Remove shows only when the remote-config flag is on, the user is an account user, and
        // the panel is Connect Plus, new Helix family or Alder WTP.
        boolean allowSensorUnEnroll = FirebaseRemoteConfig.getInstance().getBoolean("allow_sensor_unenroll");
        boolean isConnectPlus = mDeviceType == DeviceType.CONNECT_PLUS;
        boolean isNewHelixFamily = DeviceType.isNewHelixFamily(mDeviceType);
        boolean isAlderWtp = DeviceType.isAlderWtp(mDeviceType);
        menu.findItem(R.id.remove).setVisible(allowSensorUnEnroll && mHelixUser.isAccountUser() && (isConnectPlus || isNewHelixFamily || isAlderWtp));

        popupMenu.show();
    }

    /**
     * Opens the zone menu and sets each item's visibility, checked and enabled state from the zone
     * row, the device family, the arming level and the online state. For most zones it also builds
     * mZoneValues for later chime updates.
     */
    public void handleZoneLongClick(boolean partitionSupportsChimes, View view, int partition, long index) {
        mSelectedSection = R.string.zones;
        mSelectedViewType = R.string.zones;
        mSelectedView = view;
        mSelectedComponentIndex = (int) index;
        mSelectedComponentName = null;
        mSelectedComponentPartition = partition;
        boolean isConnectPlus = mDeviceType == DeviceType.CONNECT_PLUS;
        boolean isSimonConnect = mDeviceType == DeviceType.SIMON_CONNECT;
        boolean isBatConnect = mDeviceType == DeviceType.BAT_CONNECT;
        boolean isAlderWtp = DeviceType.isAlderWtp(mDeviceType);
        boolean isBatMini = DeviceType.isBatMini(mDeviceType);
        boolean isNewHelixFamily = DeviceType.isNewHelixFamily(mDeviceType);

        boolean isOnline = SharedWebSocket.getInstance().isConnected();

        BrandablePopupMenu popupMenu = new BrandablePopupMenu(mContext, view.findViewById(R.id.component_options));
        popupMenu.inflate(R.menu.zone_popup_menu);
        popupMenu.setOnMenuItemClickListener(this);
        Menu menu = popupMenu.getMenu();
        // Must run before any permission check below, because chime and bypass rights depend on
        // the zone's partition.
        mHelixUser = HelixUser.getUser(mDeviceId, mSelectedComponentPartition);
        MenuItem chimeClose = menu.findItem(R.id.chime_on_close);
        // First pass for the chime items: enabled only when online, the partition supports chimes
        // and the user may control chimes. The row branches below may reset this.
        chimeClose.setEnabled(isOnline && partitionSupportsChimes && mHelixUser.canControlChimes());

        MenuItem chimeOpen = menu.findItem(R.id.chime_on_open);
        chimeOpen.setEnabled(isOnline && partitionSupportsChimes && mHelixUser.canControlChimes());

        MenuItem rename = menu.findItem(R.id.rename_component);
        rename.setEnabled(isOnline);
        rename.setVisible(mHelixUser.isAccountUser());
        // An empty non-null Intent tells onMenuItemClick, on Alder WTP, that this rename is for a
        // zone rather than a keyfob.
        rename.setIntent(new Intent());

        menu.findItem(R.id.demo_toggle).setVisible(App.sDemoMode);
        boolean allowSensorUnEnroll = FirebaseRemoteConfig.getInstance().getBoolean("allow_sensor_unenroll");
        menu.findItem(R.id.remove).setVisible(allowSensorUnEnroll && mHelixUser.isAccountUser() && (isConnectPlus || isNewHelixFamily || isAlderWtp));
        boolean showGroups = mContext.getResources().getBoolean(R.bool.show_groups);
        menu.findItem(R.id.groups).setVisible(showGroups);

        // All columns are fetched, since the menu state and mZoneValues need many of them.
        Cursor cursor = mResolver.query(HelixZonesTable.CONTENT_URI, null, "device_id_fkey = ? AND partition_index_fkey = ? AND zone_index = ?",
                new String[]{mDeviceId, String.valueOf(mSelectedComponentPartition), String.valueOf(mSelectedComponentIndex)}, null);

        if (cursor != null) {
            // The label lets the switch defaults leave with break zoneOptions, which skips the
            // chime, notification and mZoneValues setup for that zone. The cursor is still closed
            // after the block.
            zoneOptions:
            if (cursor.moveToFirst()) {
                boolean bypassed = cursor.getInt(cursor.getColumnIndexOrThrow("bypassed")) == 1;
                mSelectedComponentName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                boolean hasChimeClose = cursor.getInt(cursor.getColumnIndexOrThrow("chime_close")) == 1;
                boolean hasChimeOpen = cursor.getInt(cursor.getColumnIndexOrThrow("chime_open")) == 1;
                boolean isAnnouncement = cursor.getInt(cursor.getColumnIndexOrThrow("announcement")) == 1;
                String deviceType = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
                int inputIndex = cursor.getInt(cursor.getColumnIndexOrThrow("input_index"));
                String uiType = cursor.getString(cursor.getColumnIndexOrThrow("ui_type_user"));

                // A user-set UI type takes priority, and the panel-reported ui_type is the
                // fallback when the user value is empty.
                uiType = TextUtils.isEmpty(uiType) ? cursor.getString(cursor.getColumnIndexOrThrow("ui_type")) : uiType;

                boolean hasOpen = cursor.getInt(cursor.getColumnIndexOrThrow("open")) == 1;
                boolean hasAlarm = cursor.getInt(cursor.getColumnIndexOrThrow("alarm")) == 1;
                boolean hasMomentaryOpen = cursor.getInt(cursor.getColumnIndexOrThrow("momentary_open")) == 1;
                // A value of -1 means no pending bypass change. Any other value is the pending
                // state, and it decides what the next toggle would do. For example, bypassed=0
                // with desired=-1 gives desireBypass true; desired=1 gives false, so the next
                // action is an un-bypass.
                int desired = cursor.getInt(cursor.getColumnIndexOrThrow("desired_bypassed"));
                boolean desireBypass = !bypassed;
                if (desired > -1) {
                    desireBypass = desired == 0;
                }
                // Base rule for every family: Simon Connect never bypasses, and bypass needs a
                // live socket, the setOnline flag and the user's bypass right.
                boolean bypassEnabled = !isSimonConnect && isOnline && mOnline && mHelixUser.canBypassZones();

                boolean bypassAllowed = cursor.getInt(cursor.getColumnIndexOrThrow("bypass_allowed")) == 1;
                if (isConnectPlus || isNewHelixFamily) {
                    // On Connect Plus and new Helix the zone must allow bypass, and either the
                    // level is LEVEL_1 or the action is an un-bypass on a zone that is not open,
                    // in alarm or momentarily open. For example, with the level not LEVEL_1,
                    // desireBypass false and nothing open, the item stays enabled.
                    bypassEnabled &= bypassAllowed && (mArmingLevel == ArmingLevel.LEVEL_1 || (!desireBypass && !hasOpen && !hasAlarm && !hasMomentaryOpen));
                } else if (isBatConnect || isSimonConnect || isBatMini) {
                    // For these families the rule depends on the attached sub-panel type, looked
                    // up from the device id.
                    SubPanelType subPanelType = SubPanelType.determineSubPanelType(mDeviceId);
                    if (subPanelType == SubPanelType.HW_VISTA) {
                        // HW_VISTA allows only a bypass, not an un-bypass, and only at LEVEL_1 on
                        // a zone that permits bypass.
                        bypassEnabled &= bypassAllowed && mArmingLevel == ArmingLevel.LEVEL_1 && desireBypass;
                    } else if (subPanelType == SubPanelType.CONCORD) {
                        // CONCORD needs bypass permission and any level other than LEVEL_1. A null
                        // arming level also passes this test.
                        bypassEnabled &= bypassAllowed & (mArmingLevel != ArmingLevel.LEVEL_1);
                    } else {
                        // Other sub-panels ignore bypass_allowed and need LEVEL_1 plus a pending
                        // bypass.
                        bypassEnabled &= mArmingLevel == ArmingLevel.LEVEL_1 && desireBypass;
                    }
                }
                MenuItem bypassItem = menu.findItem(R.id.bypassed);
                bypassItem.setEnabled(bypassEnabled);
                // The check mark shows the stored bypassed flag, not the pending desired value.
                bypassItem.setChecked(bypassed);
                bypassItem.setVisible(!isAlderWtp);//hide bypassed menu item on Alder WTP panels

                // New Helix zones with a UI type are classified by UiType. All other zones go to
                // the Component branch, which uses device_type and input_index.
                if (isNewHelixFamily && !TextUtils.isEmpty(uiType)) {
                    boolean isMotionViaUIType;
                    switch (UiType.getFromValue(uiType)) {
                        case MOTION:
                            isMotionViaUIType = true;
                            break;
                        case DOOR:
                        case TILT:
                        case WINDOW:
                        case GATE:
                        case SAFE:
                            isMotionViaUIType = false;
                            break;
                        default:
                            //hide chimes for any other zone type
                            chimeClose.setVisible(false);
                            chimeOpen.setVisible(false);
                            break zoneOptions;
                    }

                    // Reached only for motion and contact UI types. Other zone types leave the
                    // notifications item as inflated.
                    menu.findItem(R.id.notifications).setVisible(Features.getInstance().showSecurityNotifications(mDeviceId));

                    chimeOpen.setVisible(true);
                    chimeOpen.setChecked(hasChimeOpen);
                    // An unchecked chime item has its enabled state reset to partition support
                    // alone, replacing the earlier online and permission result. A checked item
                    // keeps that earlier result.
                    if (!chimeOpen.isChecked()) {
                        chimeOpen.setEnabled(partitionSupportsChimes);
                    }
                    // Motion zones have only one chime, relabeled as chime on motion, and the
                    // close chime is hidden.
                    if (isMotionViaUIType) {
                        chimeOpen.setTitle(R.string.zone_chime_on_motion);
                        chimeClose.setVisible(false);
                    } else {
                        chimeClose.setVisible(true);
                        chimeClose.setChecked(hasChimeClose);
                    }

                    if (!chimeClose.isChecked()) {
                        chimeClose.setEnabled(partitionSupportsChimes);
                    }

                    MenuItem announcement = menu.findItem(R.id.announcement);
                    announcement.setVisible(isAlderWtp);
                    announcement.setChecked(isAnnouncement);

                    // On Alder WTP the chime type comes from the zone name, and exactly the
                    // matching chime option is checked.
                    if(isAlderWtp) {
                        menu.findItem(R.id.chime_type).setVisible(true);
                        WtpZoneChime chimeType = WtpZoneChime.getFromZoneName(mSelectedComponentName);
                        menu.findItem(R.id.chime_1).setChecked(chimeType == WtpZoneChime.CHIME_1);
                        menu.findItem(R.id.chime_2).setChecked(chimeType == WtpZoneChime.CHIME_2);
                        menu.findItem(R.id.doorbell_1).setChecked(chimeType == WtpZoneChime.DOORBELL_1);
                        menu.findItem(R.id.doorbell_2).setChecked(chimeType == WtpZoneChime.DOORBELL_2);
                        menu.findItem(R.id.no_chime).setChecked(chimeType == WtpZoneChime.NO_CHIME);
                    } else {
                        menu.findItem(R.id.chime_type).setVisible(false);
                    }

                    // Copies the zone's stored options into the JSON keys sent with
                    // requestZoneOptionsUpdate. Booleans are stored as 1 or 0, so "== 1" converts
                    // them. A missing column throws, and the rest of the object is left unfilled.
                    mZoneValues = new JSONObject();
                    try {
                        mZoneValues.put("alarmReportDelayEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("alarm_report_delay_enabled")) == 1);
                        mZoneValues.put("alarmType", cursor.getString(cursor.getColumnIndexOrThrow("alarm_type")));
                        mZoneValues.put("autoBypassEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("auto_bypass_enabled")) == 1);
                        mZoneValues.put("bypassAllowed", cursor.getInt(cursor.getColumnIndexOrThrow("bypass_allowed")) == 1);
                        mZoneValues.put("chimeClose", hasChimeClose);
                        mZoneValues.put("chimeOpen", hasChimeOpen);
                        mZoneValues.put("crossZoningEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("cross_zoning_enabled")) == 1);
                        mZoneValues.put("entryDelayType", cursor.getString(cursor.getColumnIndexOrThrow("entry_delay_type")));
                        mZoneValues.put("fireAlarmVerify", cursor.getInt(cursor.getColumnIndexOrThrow("fire_alarm_verify")) == 1);
                        mZoneValues.put("followerZone", cursor.getInt(cursor.getColumnIndexOrThrow("follower_zone")) == 1);
                        mZoneValues.put("lowBatteryDetectionEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("low_battery_detect_enabled")) == 1);
                        mZoneValues.put("restoralReportNeeded", cursor.getInt(cursor.getColumnIndexOrThrow("restoral_report_needed")) == 1);
                        mZoneValues.put("sirenType", cursor.getString(cursor.getColumnIndexOrThrow("siren_type")));
                        mZoneValues.put("supervisionType", cursor.getString(cursor.getColumnIndexOrThrow("supervision_type")));
                        mZoneValues.put("swingerBypassThreshold", cursor.getInt(cursor.getColumnIndexOrThrow("swinger_bypass_threshold")));
                        mZoneValues.put("tamperAlarm", cursor.getInt(cursor.getColumnIndexOrThrow("tamper_alarm")) == 1);
                        mZoneValues.put("tamperAlarm", cursor.getInt(cursor.getColumnIndexOrThrow("tamper_alarm")) == 1);
                        mZoneValues.put("zoneInactive", cursor.getInt(cursor.getColumnIndexOrThrow("zone_inactive")) == 1);
                        mZoneValues.put("voiceAfterChimeOnZoneOpen", cursor.getInt(cursor.getColumnIndexOrThrow("announcement")) == 1);

                        // These wiring options are included only for new Helix family panels.
                        if (DeviceType.isNewHelixFamily(mDeviceType)) {
                            mZoneValues.put("eolResistorForWiredZones", cursor.getString(cursor.getColumnIndexOrThrow("eol_resistor_size")));
                            mZoneValues.put("normallyOpenZoneInput", cursor.getInt(cursor.getColumnIndexOrThrow("normally_open")) == 1);
                            mZoneValues.put("requiresResetWhenInAlarm", cursor.getInt(cursor.getColumnIndexOrThrow("requires_reset_in_alarm")) == 1);
                            mZoneValues.put("twoWireSmokeLoop", cursor.getInt(cursor.getColumnIndexOrThrow("two_wire_smoke_loop")) == 1);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Classifies the zone by its device type and input index. The motion and
                    // contact cases decide whether the close chime is offered.
                    Component component = Component.getFromValue(deviceType, inputIndex);
                    boolean isMotionViaComponent;
                    switch (component) {
                        case PIR:
                        case INDOOR_PIR:
                        case OUTDOOR_PIR:
                        case OPTEX_360_PIR:
                        case ECOLINK_PIR:
                            isMotionViaComponent = true;
                            break;
                        case DWS:
                        case LL_DWS:
                        case OUTDOOR_DWS:
                        case MICRO:
                        case EIGHT_ZONE:
                        case TILT:
                        case MEMS_TILT:
                            isMotionViaComponent = false;
                            break;
                        // Repeaters also lose the notifications and bypass items before the chime
                        // items are hidden.
                        case REPEATER:
                            menu.findItem(R.id.notifications).setVisible(false);
                            bypassItem.setVisible(false);
                            //fall through to hide chimes
                        default:
                            //hide chimes if the zone is a repeater or an unknown component
                            chimeClose.setVisible(false);
                            chimeOpen.setVisible(false);
                            break zoneOptions;
                    }

                    menu.findItem(R.id.notifications).setVisible(Features.getInstance().showSecurityNotifications(mDeviceId));

                    // In this branch the chime items are shown only on Connect Plus or new Helix
                    // family panels, and stay hidden on other families even for motion or contact
                    // zones.
                    chimeOpen.setVisible(isConnectPlus || isNewHelixFamily);
                    chimeOpen.setChecked(hasChimeOpen);
                    if (!chimeOpen.isChecked()) {
                        chimeOpen.setEnabled(partitionSupportsChimes);
                    }

                    if (isMotionViaComponent) {
                        chimeOpen.setTitle(R.string.zone_chime_on_motion);
                        chimeClose.setVisible(false);
                    } else {
                        chimeClose.setVisible(isConnectPlus || isNewHelixFamily);
                        chimeClose.setChecked(hasChimeClose);
                    }

                    if (!chimeClose.isChecked()) {
                        chimeClose.setEnabled(partitionSupportsChimes);
                    }

                    MenuItem announcement = menu.findItem(R.id.announcement);
                    announcement.setVisible(isAlderWtp);
                    announcement.setChecked(isAnnouncement);

                    if(isAlderWtp) {
                        menu.findItem(R.id.chime_type).setVisible(true);
                        WtpZoneChime chimeType = WtpZoneChime.getFromZoneName(mSelectedComponentName);
                        menu.findItem(R.id.chime_1).setChecked(chimeType == WtpZoneChime.CHIME_1);
                        menu.findItem(R.id.chime_2).setChecked(chimeType == WtpZoneChime.CHIME_2);
                        menu.findItem(R.id.doorbell_1).setChecked(chimeType == WtpZoneChime.DOORBELL_1);
                        menu.findItem(R.id.doorbell_2).setChecked(chimeType == WtpZoneChime.DOORBELL_2);
                        menu.findItem(R.id.no_chime).setChecked(chimeType == WtpZoneChime.NO_CHIME);
                    } else {
                        menu.findItem(R.id.chime_type).setVisible(false);
                    }

                    mZoneValues = new JSONObject();
                    try {
                        mZoneValues.put("alarmReportDelayEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("alarm_report_delay_enabled")) == 1);
                        mZoneValues.put("alarmType", cursor.getString(cursor.getColumnIndexOrThrow("alarm_type")));
                        mZoneValues.put("autoBypassEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("auto_bypass_enabled")) == 1);
                        mZoneValues.put("bypassAllowed", cursor.getInt(cursor.getColumnIndexOrThrow("bypass_allowed")) == 1);
                        mZoneValues.put("chimeClose", hasChimeClose);
                        mZoneValues.put("chimeOpen", hasChimeOpen);
                        mZoneValues.put("crossZoningEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("cross_zoning_enabled")) == 1);
                        mZoneValues.put("entryDelayType", cursor.getString(cursor.getColumnIndexOrThrow("entry_delay_type")));
                        mZoneValues.put("fireAlarmVerify", cursor.getInt(cursor.getColumnIndexOrThrow("fire_alarm_verify")) == 1);
                        mZoneValues.put("followerZone", cursor.getInt(cursor.getColumnIndexOrThrow("follower_zone")) == 1);
                        mZoneValues.put("lowBatteryDetectionEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("low_battery_detect_enabled")) == 1);
                        mZoneValues.put("restoralReportNeeded", cursor.getInt(cursor.getColumnIndexOrThrow("restoral_report_needed")) == 1);
                        mZoneValues.put("sirenType", cursor.getString(cursor.getColumnIndexOrThrow("siren_type")));
                        mZoneValues.put("supervisionType", cursor.getString(cursor.getColumnIndexOrThrow("supervision_type")));
                        mZoneValues.put("swingerBypassThreshold", cursor.getInt(cursor.getColumnIndexOrThrow("swinger_bypass_threshold")));
                        mZoneValues.put("tamperAlarm", cursor.getInt(cursor.getColumnIndexOrThrow("tamper_alarm")) == 1);
                        mZoneValues.put("tamperAlarm", cursor.getInt(cursor.getColumnIndexOrThrow("tamper_alarm")) == 1);
                        mZoneValues.put("zoneInactive", cursor.getInt(cursor.getColumnIndexOrThrow("zone_inactive")) == 1);
                        mZoneValues.put("voiceAfterChimeOnZoneOpen", cursor.getInt(cursor.getColumnIndexOrThrow("announcement")) == 1);

                        if (DeviceType.isNewHelixFamily(mDeviceType)) {
                            mZoneValues.put("eolResistorForWiredZones", cursor.getString(cursor.getColumnIndexOrThrow("eol_resistor_size")));
                            mZoneValues.put("normallyOpenZoneInput", cursor.getInt(cursor.getColumnIndexOrThrow("normally_open")) == 1);
                            mZoneValues.put("requiresResetWhenInAlarm", cursor.getInt(cursor.getColumnIndexOrThrow("requires_reset_in_alarm")) == 1);
                            mZoneValues.put("twoWireSmokeLoop", cursor.getInt(cursor.getColumnIndexOrThrow("two_wire_smoke_loop")) == 1);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }

        // Applied after the row handling, so Bat Mini never shows notifications, whatever the
        // branches above set.
        if (isBatMini) {
            menu.findItem(R.id.notifications).setVisible(false);
        }

        popupMenu.show();
    }

    /**
     * Sends a bypass toggle that needs a PIN. On Bat Mini with a PIN stored for this user and
     * device, the request goes out at once with that PIN and no pinpad or local write. Otherwise
     * the pinpad opens, and the entered PIN is sent.
     */
    private void showPinpad(final MenuItem item) {
        if (DeviceType.isBatMini(mDeviceType)) {
            final String userId = AccountUser.getSelf().getApiUserId();
            if (Persistence.isMyPinStored(userId, mDeviceId)) {
                final String pin = Persistence.getMyStoredPin(userId, mDeviceId);
                // The requested state is the inverse of the check mark: a checked (bypassed) item
                // asks for false, which un-bypasses the zone.
                SharedWebSocket.getInstance().requestZoneBypassNew(mDeviceId, mSelectedComponentIndex, !item.isChecked(), pin);
                return;
            }
        }
        Persistence.cacheRequest(null, null);

        HelixPinPadFragment pinPadFrag = new HelixPinPadFragment();
        pinPadFrag.setListener((pin, level) -> {
            SharedWebSocket.getInstance().requestZoneBypassNew(mDeviceId, mSelectedComponentIndex, !item.isChecked(), pin);
            if (!DeviceType.isBatMini(mDeviceType)) {
                item.setChecked(!item.isChecked());

                ContentValues values = new ContentValues();
                values.put("bypassed", item.isChecked());

                // Targets the single zone row through the path form deviceId/zoneIndex/index under
                // CONTENT_URI_DEVICE_ZONES.
                Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId + "/zoneIndex/" + mSelectedComponentIndex);

                mResolver.update(uri, values, null, null);
            }
        });
        pinPadFrag.setDeviceId(mDeviceId);
        // A null arming level is passed because the PIN is used here for a bypass request.
        pinPadFrag.setArmingLevel(null);
        pinPadFrag.show(mFragMan, "pin_entry");
    }

    /**
     * Dispatches on the clicked item id, using the selection fields stored by the last long-click.
     * Handled items return true. Remove and demo_toggle return false after acting, and unknown ids
     * return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.bypassed) {
            // Bat Mini bypass always goes through showPinpad, which asks for a PIN or uses a
            // stored one.
            if (DeviceType.isBatMini(mDeviceType)) {
                showPinpad(item);
                return true;
            }

            // The check mark and the local row are flipped before the request is sent, so the menu
            // and the list show the new state at once. The request carries the user number rather
            // than a PIN.
            item.setChecked(!item.isChecked());
            ContentValues values = new ContentValues();
            values.put("bypassed", item.isChecked());
            mResolver.update(HelixZonesTable.CONTENT_URI, values, "device_id_fkey = ? AND partition_index_fkey = ? AND zone_index = ?",
                    new String[]{mDeviceId, String.valueOf(mSelectedComponentPartition), String.valueOf(mSelectedComponentIndex)});

            // In demo mode the Demo data is updated instead of contacting the panel. New Helix and
            // Alder WTP panels use the newer bypass request, and every other family uses the older
            // one.
            if (App.sDemoMode) {
                Demo.updateZoneBypass(mResolver, mSelectedComponentIndex, item.isChecked());
            } else if(DeviceType.isNewHelixFamily(mDeviceType) || DeviceType.isAlderWtp(mDeviceType))  {
                SharedWebSocket.getInstance().requestZoneBypassNew(mDeviceId, mSelectedComponentIndex, item.isChecked(), mHelixUser.getUserNumber());
            } else {
                SharedWebSocket.getInstance().requestZoneBypass(mDeviceId, mSelectedComponentIndex, item.isChecked(), mHelixUser.getUserNumber());
            }
            return true;
        }

        if (id == R.id.rename_component) {
            // Simon Connect zones always use the token-name rename.
            if (mDeviceType == DeviceType.SIMON_CONNECT) {
                TokenNameFragment.renameZone(mFragMan, mDeviceId, mSelectedComponentIndex);
            } else if(DeviceType.isAlderWtp(mDeviceType)) {
                // A null intent comes from the peripheral menu (keyfob rename), and a non-null
                // intent comes from the zone menu.
                if(item.getIntent() == null) {
                    TokenNameFragment.renameKeyfob(mFragMan, mDeviceId, mSelectedComponentIndex);
                } else {
                    TokenNameFragment.renameZone(mFragMan, mDeviceId, mSelectedComponentIndex);
                }
            } else {
                // Every other family uses the plain text rename dialog.
                showSimpleRenameDialog();
            }

            return true;
        }

        // Opens the group picker for the selected zone, tagged as a ZONE item.
        if (id == R.id.groups) {
            GroupPickerDialogFragment groupDialog = new GroupPickerDialogFragment();
            groupDialog.setDeviceId(mDeviceId);
            groupDialog.setItemId(mSelectedComponentIndex);
            groupDialog.setItemType(TaggedItemType.ZONE);
            groupDialog.show(mFragMan, "group_picker_dialog");
            return true;
        }

        if (id == R.id.notifications) {
            JSONObject wizardData = new JSONObject();
            JSONArray statuses = new JSONArray();
            try {
                wizardData.put("statuses", statuses);

                // Builds a LIKE pattern that matches event JSON containing the zone's notice
                // option as a quoted string. An option string S yields event LIKE '%"S"%'. The
                // option comes from the zone's component type.
                String select = "event LIKE '%\"" + PushNoticeOptions.determineFromZoneType(Component.determineByZoneIndex(mDeviceId, mSelectedComponentIndex)) + "\"%'";

                // Only zone notifications for this device and zone index are read. Each row's
                // event text holds the status JSON stored by createNotification.
                Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI, new String[]{
                                "_id",
                                "event",
                                "push_enabled"},
                        "event_type = ? AND device_id_fkey = ? AND device_type_id = ? AND " + select,
                        new String[]{"events-notifications-zones", mDeviceId, String.valueOf(mSelectedComponentIndex)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String notificationId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                            String event = cursor.getString(cursor.getColumnIndexOrThrow("event"));
                            boolean pushEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("push_enabled")) == 1;
                            JSONObject status = new JSONObject(event);
                            // Statuses without a name are skipped. The id and pushEnabled added
                            // here are removed again in handleNotificationChange before anything
                            // is sent.
                            if (!TextUtils.isEmpty(status.optString("name"))) {
                                status.put("id", notificationId);
                                status.put("pushEnabled", pushEnabled);
                                statuses.put(status);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mWizard = NotificationWizardFactory.getWizardSteps(mContext, mDeviceId, EventType.ZONE, mSelectedComponentIndex);
            // The collected data is given to Wizard statically before the first step is shown.
            Wizard.setJsonData(wizardData);
            // A wizard with no steps is finished at once, without this handler registered as its
            // listener.
            if (mWizard.hasWizardSteps()) {
                mWizard.setWizardCompleteListener(this);
                mWizard.showNextWizardStep();
            } else {
                mWizard.wizardComplete();
            }
            return true;
        }

        if (id == R.id.remove) {
            // Deletion happens only after the user confirms in the dialog.
            showDeleteConfirmation();
            return false;
        }

        if (id == R.id.chime_on_close) {
            item.setChecked(!item.isChecked());
            ContentValues values = new ContentValues();
            values.put("chime_close", item.isChecked());

            // Builds the same deviceId/zoneIndex/index path as the string form used by the other
            // chime handlers.
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), "zoneIndex"), String.valueOf(mSelectedComponentIndex));

            mResolver.update(uri, values, null, null);

            try {
                // The full option set is sent with the changed chime, so mZoneValues must hold the
                // options of the zone that opened this menu.
                mZoneValues.put("chimeClose", item.isChecked());
                SharedWebSocket.getInstance().requestZoneOptionsUpdate(mDeviceId, mSelectedComponentIndex, mZoneValues);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }

        if (id == R.id.chime_on_open) {
            item.setChecked(!item.isChecked());
            ContentValues values = new ContentValues();
            values.put("chime_open", item.isChecked());

            Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId + "/zoneIndex/" + mSelectedComponentIndex);
            mResolver.update(uri, values, null, null);

            try {
                mZoneValues.put("chimeOpen", item.isChecked());
                SharedWebSocket.getInstance().requestZoneOptionsUpdate(mDeviceId, mSelectedComponentIndex, mZoneValues);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        // Each WTP chime option toggles its own check mark and rewrites the first part of the zone
        // name through updateWtpChime.
        if(id == R.id.chime_1) {
            item.setChecked(!item.isChecked());
            updateWtpChime(WtpZoneChime.CHIME_1);
            return true;
        }

        if(id == R.id.chime_2) {
            item.setChecked(!item.isChecked());
            updateWtpChime(WtpZoneChime.CHIME_2);
            return true;
        }

        if(id == R.id.doorbell_1) {
            item.setChecked(!item.isChecked());
            updateWtpChime(WtpZoneChime.DOORBELL_1);
            return true;
        }

        if(id == R.id.doorbell_2) {
            item.setChecked(!item.isChecked());
            updateWtpChime(WtpZoneChime.DOORBELL_2);
            return true;
        }

        if(id == R.id.no_chime) {
            item.setChecked(!item.isChecked());
            updateWtpChime(WtpZoneChime.NO_CHIME);
            return true;
        }

        if(id == R.id.announcement) {
            item.setChecked(!item.isChecked());
            ContentValues values = new ContentValues();
            values.put("announcement", item.isChecked());

            // Stores the announcement flag locally, then sends it as voiceAfterChimeOnZoneOpen
            // within the full option set.
            Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId + "/zoneIndex/" + mSelectedComponentIndex);
            mResolver.update(uri, values, null, null);

            try {
                mZoneValues.put("voiceAfterChimeOnZoneOpen", item.isChecked());
                SharedWebSocket.getInstance().requestZoneOptionsUpdate(mDeviceId, mSelectedComponentIndex, mZoneValues);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        if (id == R.id.demo_toggle) {
            // Demo-only action that changes the zone in the Demo data. It falls through and
            // returns false.
            Demo.toggleZone(mResolver, mSelectedComponentIndex);
        }

        return false;
    }

    /**
     * Unenrolls a keyfob, pinpad or siren on a background thread, and deletes the local row only
     * when the server reports success.
     */
    private void removePeripheral() {
        // This runs on the executor with the view type and index taken when the task was queued,
        // so a later selection does not change which item is removed.
        final int viewType = mSelectedViewType;
        final int index = mSelectedComponentIndex;
        mTaskExecutor.execute(() -> {
            // -1 marks "nothing found": no matching row or an unsupported view type ends the task
            // with no request.
            int hexId = -1;
            // Read only for keyfobs, and passed as the third unenroll argument. Pinpads and sirens
            // send null.
            String fobMac = null;
            if (viewType == R.string.keyfobs) {
                Cursor cursor = mResolver.query(HelixKeyFobsTable.CONTENT_URI, new String[]{
                        "_id", "fob_type"
                }, "device_id_fkey = ? AND fob_index = ?", new String[]{mDeviceId, String.valueOf(index)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        hexId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        fobMac = cursor.getString(cursor.getColumnIndexOrThrow("fob_type"));
                    }
                    cursor.close();
                }

            } else if (viewType == R.string.pinpads) {
                Cursor cursor = mResolver.query(HelixPinpadsTable.CONTENT_URI, new String[]{
                        "_id"
                }, "device_id_fkey = ? AND pin_pad_index = ?", new String[]{mDeviceId, String.valueOf(index)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        hexId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    }
                    cursor.close();
                }
            } else if (viewType == R.string.sirens) {
                Cursor cursor = mResolver.query(HelixSirensTable.CONTENT_URI, new String[]{
                        "_id"
                }, "device_id_fkey = ? AND siren_index = ?", new String[]{mDeviceId, String.valueOf(index)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        hexId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    }
                    cursor.close();
                }
            }

            if (hexId == -1) {
                return;
            }

            // The row id is sent as eight upper-case hex digits. For example, an _id of 4660
            // becomes "00001234".
            String id = String.format("%08X", hexId);

            boolean success = AlulaRequest.unenrollSensor(mDeviceId, id, fobMac);
            if (success) {
                if (viewType == R.string.keyfobs) {
                    mResolver.delete(HelixKeyFobsTable.CONTENT_URI, "device_id_fkey = ? AND fob_index = ?", new String[]{mDeviceId, String.valueOf(index)});
                } else if (viewType == R.string.pinpads) {
                    mResolver.delete(HelixPinpadsTable.CONTENT_URI, "device_id_fkey = ? AND pin_pad_index = ?", new String[]{mDeviceId, String.valueOf(index)});
                } else if (viewType == R.string.sirens) {
                    mResolver.delete(HelixSirensTable.CONTENT_URI, "device_id_fkey = ? AND siren_index = ?", new String[]{mDeviceId, String.valueOf(index)});
                }
            }
        });
    }

    /**
     * Unenrolls a zone on a background thread. The index and partition are copied first, so a
     * later selection cannot change the target. On success, the local row is deleted and
     * TagHandler is told the zone was removed.
     */
    private void removeZone() {
        final int index = mSelectedComponentIndex;
        final int partition = mSelectedComponentPartition;
        mTaskExecutor.execute(() -> {
            long hexId = 0;
            int code = -1;
            Cursor cursor = mResolver.query(HelixZonesTable.CONTENT_URI, new String[]{
                    "_id",
                    "device_type",
                    "input_index"
            }, "device_id_fkey = ? AND zone_index = ?", new String[]{mDeviceId, String.valueOf(index)}, null);

            String type = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hexId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    code = cursor.getInt(cursor.getColumnIndexOrThrow("input_index"));
                    type = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
                }
                cursor.close();
            }

            // The component is looked up with input index -1, so only the device type decides it.
            // Only components with more than one input send an input id, taken from the entry
            // whose byte code matches the row's input_index. Single-input components send null.
            Component component = Component.getFromValue(type, -1);
            String id = null;
            if (component != null && component.getInputIndices().size() > 1) {
                Component.InputIndex inputIndex = component.getInputIndexByByteCode(code);
                if (inputIndex != null) {
                    id = inputIndex.getJsonString();
                }
            }

            // The mask keeps the low 32 bits, so the id always fits eight hex digits. For example,
            // -1 becomes "FFFFFFFF", and 305419896 becomes "12345678".
            String sensorId = String.format("%08X", hexId & 0xFFFFFFFFL);

            boolean success = AlulaRequest.unenrollSensor(mDeviceId, sensorId, id);
            if (success) {
                mResolver.delete(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND zone_index = ?", new String[]{mDeviceId, String.valueOf(index)});
                // Runs only after a successful unenroll, so tags stay in place when the server
                // refuses.
                TagHandler.getInstance().handleItemRemoved(mDeviceId, partition, TaggedItemType.ZONE, index);
            }
        });
    }

    /**
     * Writes the new name locally first, then asks the panel to rename. New Helix family panels
     * use the touchpad rename request, and other families use the mobile-device rename request.
     */
    private void renameMobileDevice(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        mResolver.update(HelixMobileDevicesTable.CONTENT_URI, values, "device_id_fkey = ? AND mob_dev_index = ?",
                new String[]{mDeviceId, String.valueOf(mSelectedComponentIndex)});

        if (DeviceType.isNewHelixFamily(mDeviceType)) {
            SharedWebSocket.getInstance().requestTouchpadRename(mDeviceId, mSelectedComponentIndex, name);
        } else {
            SharedWebSocket.getInstance().requestMobileDeviceRename(mDeviceId, mSelectedComponentIndex, name);
        }
    }

    /**
     * Writes both name and name_sort so list ordering follows the new name, then sends the zone
     * rename.
     */
    private void renameZone(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("name_sort", name);
        mResolver.update(HelixZonesTable.CONTENT_URI, values, "device_id_fkey = ? AND zone_index = ?",
                new String[]{mDeviceId, String.valueOf(mSelectedComponentIndex)});

        SharedWebSocket.getInstance().requestZoneRename(mDeviceId, mSelectedComponentIndex, name);
    }

    private void renameWtpKeyfob(String keyfobName) {
        ContentValues values = new ContentValues();
        values.put("name", keyfobName);
        values.put("name_sort", keyfobName);
        mResolver.update(HelixKeyFobsTable.CONTENT_URI, values, "device_id_fkey = ? AND fob_index = ?",
                new String[]{mDeviceId, String.valueOf(mSelectedComponentIndex)});

        SharedWebSocket.getInstance().requestZoneRename(mDeviceId, mSelectedComponentIndex, keyfobName);
    }

    /**
     * Read at the next zone long-click for bypass gating. It does not change a menu that is
     * already showing.
     */
    public void setArmingLevel(ArmingLevel armingLevel) {
        mArmingLevel = armingLevel;
    }

    /**
     * Combined with the live socket state when enabling the bypass item.
     */
    public void setOnline(boolean online) {
        mOnline = online;
    }

    /**
     * Overwrites the selection used by later menu actions. The long-click handlers set it
     * themselves as well.
     */
    public void setSelectedComponentIndex(int componentIndex) {
        mSelectedComponentIndex = componentIndex;
    }

    public void setSelectedComponentName(String name) {
        mSelectedComponentName = name;
    }

    public void setSelectedView(View view) {
        mSelectedView = view;
    }

    /**
     * Confirms removal. OK removes a zone when the view type is zones and a peripheral otherwise.
     * The zone title and message are used for both.
     */
    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_delete_zone_title);
        builder.setMessage(R.string.dialog_delete_zone_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (mSelectedViewType == R.string.zones) {
                removeZone();
            } else {
                removePeripheral();
            }
        });

        mAlert = builder.create();
        // Branding is applied in the show listener, once the dialog exists on screen.
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Text rename for zones and mobile devices. The view type picks the zone hint and title first.
     * For other view types, the section picks keypad, siren or touchpad wording, with generic
     * wording as the fallback.
     */
    private void showSimpleRenameDialog() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.dialog_zone_input, null);

        TextInputLayout nameWrapper = view.findViewById(R.id.name_wrapper);
        EditText nameInput = view.findViewById(R.id.text_input_box);

        if (mSelectedViewType == R.string.zones) {
            nameWrapper.setHint(mContext.getString(R.string.zone_name));
        } else if (mSelectedSection == R.string.keypads) {
            nameWrapper.setHint(mContext.getString(R.string.keypad_name));
        } else if (mSelectedSection == R.string.sirens) {
            nameWrapper.setHint(mContext.getString(R.string.siren_name));
        } else if (mSelectedSection == R.string.touchpads) {
            nameWrapper.setHint(mContext.getString(R.string.touchpad_name));
        } else {
            nameWrapper.setHint(mContext.getString(R.string.name));
        }

        if (!TextUtils.isEmpty(mSelectedComponentName)) {
            nameInput.setText(mSelectedComponentName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        if (mSelectedViewType == R.string.zones) {
            builder.setTitle(R.string.dialog_rename_zone_title);
        } else if (mSelectedSection == R.string.keypads) {
            builder.setTitle(R.string.dialog_rename_keypad_title);
        } else if (mSelectedSection == R.string.sirens) {
            builder.setTitle(R.string.dialog_rename_siren_title);
        } else if (mSelectedSection == R.string.touchpads) {
            builder.setTitle(R.string.dialog_rename_touchpad_title);
        } else {
            builder.setTitle(R.string.dialog_name_title);
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String name = nameInput.getText().toString();
            // The entry is trimmed and must be non-blank, and nothing is sent when it equals the
            // current name. For example, "  Front  " with current name "Front" trims to an equal
            // value, so nothing happens. Zones go to renameZone, and all other view types go to
            // renameMobileDevice.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
                name = name.trim();
                if (TextUtils.isEmpty(mSelectedComponentName) || !name.equals(mSelectedComponentName)) {
                    if (mSelectedViewType == R.string.zones) {
                        renameZone(name);
                    } else {
                        renameMobileDevice(name);
                    }
                }
            }
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * WTP zone names are comma-separated, and their first field holds the chime type. That field
     * is replaced by the chime's value string and the rest are kept. For example, a name "A,Front"
     * with value "B" becomes "B,Front". The rename is sent, then the local name column is updated.
     */
    private void updateWtpChime(WtpZoneChime chime) {
        String[] names = mSelectedComponentName.split(",");
        names[0] = chime.getValueString();
        mSelectedComponentName = TextUtils.join(",", names);
        SharedWebSocket.getInstance().requestZoneRename(mDeviceId, mSelectedComponentIndex, mSelectedComponentName);
        ContentValues values = new ContentValues();
        values.put("name", mSelectedComponentName);
        mResolver.update(HelixZonesTable.CONTENT_URI, values, "device_id_fkey = ? AND zone_index = ?",
                new String[]{mDeviceId, String.valueOf(mSelectedComponentIndex)});
    }

    private String validateTokenizedName(String origName) {
        //any segment longer than one character that is not already followed by " "
        //gets "^ " appended so the token is separated by a space
        String[] names = origName.split("\\^");
        for(int index = 0; index < names.length - 1; index++) {
            if(names[index].length() > 1 && !names[index + 1].equals(" ")) {
                names[index] = names[index] + "^ ";
            }
        }
        return TextUtils.join("^", names);
    }

    @Override
    public void wizardCanceled() {
        mWizard = null;
    }

    /**
     * Applies the wizard's notification statuses. In demo mode it shows a not-available snackbar
     * on the selected view and stops. Otherwise each object in statuses is passed to
     * handleNotificationChange, and missing or empty statuses do nothing.
     */
    @Override
    public void wizardComplete(JSONObject data) {
        mWizard = null;
        if (App.sDemoMode) {
            StyledSnackbar.make(mSelectedView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            return;
        }

        JSONArray statuses = data.optJSONArray("statuses");
        if (statuses == null || statuses.length() == 0) {
            return;
        }

        for (int i = 0; i < statuses.length(); i++) {
            JSONObject zone = statuses.optJSONObject(i);
            // Entries that are not JSON objects are skipped without stopping the loop.
            if (zone == null) {
                continue;
            }

            handleNotificationChange(zone);
            // Blocks the calling thread for 250 ms after each status, which spaces out the queued
            // requests. For example, four statuses block for at least one second.
            SystemClock.sleep(250);
        }
    }
}
