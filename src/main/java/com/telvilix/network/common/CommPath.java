/*
 * Runs a communication path's full panel sync and keeps its connection flags and per-device sync
 * times. Subclasses move data of type T through receive and send and supply every request method
 * from Requestable. getCurrentHelixData is the core: it resets the device's local database rows,
 * then issues a fixed sequence of requests chosen by DeviceType, pausing between them. mSyncTimes
 * limits how often a device is synced. mRunnerMap holds the periodic BAT Mini panel-definition
 * tasks until discardScheduledTasks cancels them.
 */
package com.telvilix.network.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;

import com.telvilix.App;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.Features;
import com.telvilix.util.PanelUtils;
import com.telvilix.util.ZwaveCommandMarshaller;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Abstract, so concrete subclasses must implement both receive and send and every Requestable
 * method, since none is implemented here.
 */
public abstract class CommPath<T> implements Requestable {

    /**
     * Pause placed between consecutive requests during a sync, so a full sync blocks its calling
     * thread for many multiples of this value.
     */
    protected static final long COMMAND_SPACING_INTERVAL = 125; // in milliseconds

    /**
     * The setters below always write both flags, so after each setter returns at most one of these
     * is true.
     */
    private final AtomicBoolean mConnected = new AtomicBoolean();
    private final AtomicBoolean mConnecting = new AtomicBoolean();
    /**
     * One runner per device id, kept so that discardScheduledTasks can cancel each one's scheduled
     * task.
     */
    private final ConcurrentHashMap<String, PanelDefinitionRunner> mRunnerMap = new ConcurrentHashMap<String, PanelDefinitionRunner>();
    /**
     * Wall-clock milliseconds of the last sync started for each device id; isSyncRequired compares
     * against it.
     */
    private final ConcurrentHashMap<String, Long> mSyncTimes = new ConcurrentHashMap<String, Long>();

    public abstract void receive(T data);

    public abstract void send(T data);

    /**
     * After this, the next getCurrentHelixData call for any device passes the 15-second check.
     */
    public void clearLastSyncTimes() {
        synchronized (mSyncTimes) {
            mSyncTimes.clear();
        }
    }

    /**
     * cancel(false) lets a panel definition request that is already running finish. Clearing the
     * map means the next BAT Mini sync schedules a new runner.
     */
    protected void discardScheduledTasks() {
        // Cancel each scheduled panel definition task.
        for (PanelDefinitionRunner task : mRunnerMap.values()) {
            ScheduledFuture<?> future = task.mFuture;
            if (future != null) {
                future.cancel(false);
            }
        }

        // Remove all runners from the map.
        mRunnerMap.clear();
    }

    /**
     * Runs on the caller's thread and sleeps between requests, so it must not be called on a
     * thread that has to stay responsive. It does nothing unless the device is online and its last
     * sync is more than 15 seconds old. The time is recorded before any work starts, so a second
     * call within 15 seconds is skipped even if this one stops partway.
     */
    public void getCurrentHelixData(String deviceId) {
        if (isSyncRequired(deviceId) && PanelUtils.isOnline(deviceId)) {
            updateSyncTime(deviceId);

            DeviceType deviceType = DeviceType.determineDeviceType(deviceId);
            ContentResolver resolver = App.getInstance().getContentResolver();

            // Now sync HUser

            ContentValues values = new ContentValues();
            // New Helix family associations are rebuilt from scratch: the delete empties them,
            // then handleAssociations repopulates them from the server response.
            if (DeviceType.isNewHelixFamily(deviceType)) {
                // Delete all established associations, fresh start.
                resolver.delete(DeviceUsersTable.CONTENT_URI,
                        "device_id_fkey = ?",
                        new String[]{deviceId});

                AlulaResponse.handleAssociations(resolver,
                        AlulaRequest.getDeviceUsers(deviceId));
            } else {
                // This is for legacy Helix users
                values.put("updated", false);
                resolver.update(HelixUsersTable.CONTENT_URI, values,
                        "device_id_fkey = ?",
                        new String[]{deviceId});

                AlulaResponse.handleHelixUsers(resolver, deviceId,
                        AlulaRequest.getHelixUsers(deviceId));

                // values is reused for the Helix row below, so the updated flag must not carry
                // over into it.
                values.clear();
                resolver.delete(HelixUsersTable.CONTENT_URI,
                        "device_id_fkey = ? AND updated = 0",
                        new String[]{deviceId});
            }

            // Reset any Zwave command state.
            ZwaveCommandMarshaller.getInstance().resetAllCommandStates();

            // Z-Wave state and every highest-index counter are zeroed for this device, ahead of
            // requestHighestUsedIndices later in the sequence.
            values.clear();
            values.put("zwave_installed", false);
            values.put("highest_index_fob", 0);
            values.put("highest_index_mob_dev", 0);
            values.put("highest_index_partition", 0);
            values.put("highest_index_pinpad", 0);
            values.put("highest_index_scene", 0);
            values.put("highest_index_scene_action", 0);
            values.put("highest_index_scene_trigger", 0);
            values.put("highest_index_siren", 0);
            values.put("highest_index_user", 0);
            values.put("highest_index_zone", 0);

            // Upsert: the update targets the device's row by URI, and only when it touches 0 rows
            // is a row inserted, with device_id_fkey added.
            if (resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null) == 0) {
                values.put("device_id_fkey", deviceId);
                resolver.insert(HelixesTable.CONTENT_URI, values);
            }

            // Request Arming Level names.
            requestArmingLevelNames(deviceId);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            // Request arming level options.
            requestArmingLevelOptionsByLevel(deviceId);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            // Connect Plus arming level options are built locally instead of requested. For levels
            // 1 to 7: level 1 gives armSilent only; levels 2 and 3 give all three true; level 4
            // gives armSilent and silentProtest; levels 5 to 7 give all false.
            if (deviceType == DeviceType.CONNECT_PLUS) {
                values.clear();

                JSONObject jsonArmingLevelOptions = new JSONObject();

                for (int i=1; i<8; i++) {
                    JSONObject jsonLevelOptions = new JSONObject();

                    try {
                        jsonLevelOptions.put("armSilent", i < 5);
                        jsonLevelOptions.put("noEntryDelay", i == 2 || i == 3);
                        jsonLevelOptions.put("silentProtest", i > 1 && i < 5);

                        jsonArmingLevelOptions.put("level" + i, jsonLevelOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                values.put("arming_level_options", jsonArmingLevelOptions.toString());

                // This overwrites arming_level_options in the device row that was updated or
                // inserted above.
                resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null);
            }

            // Audio volumes are only requested on Alder WTP panels.
            if (DeviceType.isAlderWtp(deviceType)) {
                // Request Panel Audio volumes.
                requestPanelAudioVolumes(deviceId);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                // Request Panel LED brightness.
                requestPanelLedBrightness(deviceId);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            } else if (DeviceType.isConnectFlex(deviceType)) {
                // Request Panel LED brightness.
                requestPanelLedBrightness(deviceId);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }

            // Request Gateway ID.
            requestGatewayId(deviceId);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            // Request panel definition.
            requestPanelDefinition(deviceId);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            // BAT Mini gets a repeating panel definition request, first after 180 s and then 180 s
            // after each run ends. The map check schedules it once per device until
            // discardScheduledTasks clears it. Every other type requests the timezone instead.
            if (DeviceType.isBatMini(deviceType)) {
                // Ping the BAT Mini for a panel definition request every 3 minutes
                // to make sure device has up-to-date partition and trouble status.
                PanelDefinitionRunner runner = mRunnerMap.get(deviceId);
                if (runner == null) {
                    runner = new PanelDefinitionRunner(deviceId);
                    mRunnerMap.put(deviceId, runner);

                    runner.mFuture = App.sScheduledExecutor.scheduleWithFixedDelay(runner,
                            180L, 180L,
                            TimeUnit.SECONDS);
                }
            } else {
                // Request timezone.
                requestTimezoneOffset(deviceId);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }

            // Request panel name.
            if (deviceType != DeviceType.SIMON_CONNECT) {
                // The extra pause keeps spacing after the preceding request, because the branches
                // above do not all end with a sleep.
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                requestPanelName(deviceId);
            }

            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            // BAT Mini and new Helix family use one system status request. Other types request
            // delays, duress pin and panel status separately, and BAT_CONNECT skips the two delay
            // requests.
            if (DeviceType.isBatMini(deviceType) || DeviceType.isNewHelixFamily(deviceType)) {
                // Request system status.
                requestSystemStatus(deviceId);
            } else {
                // Avoid requesting alarm delay levels on BAT Connect.
                if (deviceType != DeviceType.BAT_CONNECT) {
                    // Request entry delay.
                    requestEntryDelay(deviceId);
                    SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                    // Request exit delay.
                    requestExitDelay(deviceId);
                    SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                }

                // Request duress pin.
                requestDuressPin(deviceId);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                // Request panel status.
                requestPanelStatus(deviceId);
            }

            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            requestHighestUsedIndices(deviceId);

            // Get the firmware version
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            requestFirmwareVersion(deviceId);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            if (deviceType == DeviceType.CONNECT_PLUS
                    || deviceType == DeviceType.BAT_CONNECT
                    || DeviceType.isNewHelixFamily(deviceType)) {

                // Let's detect if a Slot 3 expansion module has been installed.
                requestExpansionSlot3Info(deviceId);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }

            if (DeviceType.isNewHelixFamily(deviceType)) {
                // Let's request Bus Module Configuration
                requestBusModuleConfiguration(deviceId);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                // Let's request Minimum PIN Length
                requestMinimumPinLength(deviceId);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }

            // Z-Wave data is fetched only when the type supports Z-Wave or the device has it
            // installed, and only when home automation is shown for the device.
            if ((DeviceType.supportsZwave(deviceType) || PanelUtils.hasZwaveInstalled(deviceId))
                    && Features.getInstance().showHomeAutomation(deviceId)) {
                // Request location.
                requestLocation(deviceId);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                getZwaveInfo(deviceId);
            }
        }
    }

    /**
     * The DSK request goes out before the node request, with a spacing pause after each.
     */
    private void getZwaveInfo(String deviceId) {
        requestZwaveDsk(deviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);

        requestZwaveNodes(deviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
    }

    public boolean isConnected() {
        // In demo mode this reports connected whatever the flag holds.
        return mConnected.get() || App.sDemoMode;
    }

    protected boolean isConnecting() {
        return mConnecting.get();
    }

    private boolean isSyncRequired(String deviceId) {
        synchronized (mSyncTimes) {
            Long lastSyncTime = mSyncTimes.get(deviceId);

            // The check is strict: with a last sync at t, a call at t+15000 ms is skipped and a
            // call at t+15001 ms syncs.
            return (lastSyncTime == null ||
                    (lastSyncTime != null && System.currentTimeMillis() - lastSyncTime > 15000));
        }
    }

    public void setConnected() {
        mConnecting.set(false);
        mConnected.set(true);
    }

    protected void setConnecting() {
        mConnecting.set(true);
        mConnected.set(false);
    }

    protected void setDisconnected() {
        mConnecting.set(false);
        mConnected.set(false);
    }

    private void updateSyncTime(String deviceId) {
        synchronized (mSyncTimes) {
            mSyncTimes.put(deviceId, System.currentTimeMillis());
        }
    }

    /**
     * Non-static, so run calls the enclosing path's requestPanelDefinition on the scheduled
     * executor's thread, not the sync thread.
     */
    private class PanelDefinitionRunner implements Runnable {

        private final String mDeviceId;
        /**
         * Volatile because it is assigned after scheduling on the sync thread and read by
         * discardScheduledTasks, which may run on another thread.
         */
        private volatile ScheduledFuture<?> mFuture;

        public PanelDefinitionRunner(String deviceId) {
            mDeviceId = deviceId;
        }

        @Override
        public void run() {
            requestPanelDefinition(mDeviceId);
        }
    }
}
