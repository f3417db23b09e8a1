/*
 * Parses panel event messages and sendMfd replies and mirrors their contents into content-provider
 * tables keyed by device id. processEvent dispatches on the message's cmdrsp to keypad output,
 * local Z-Wave payloads, NAKs or processSendMfd, which switches again on each payload's name and
 * passes the items to per-kind process methods. Most writers update first and insert only when no
 * row changed, and items spread across partitions are written as one row per partition flagged
 * true. processHighestUsedIndexes trims tables to the panel's reported counts and sends follow-up
 * requests with blocking sleeps between them; their replies come back later through
 * processSendMfd. Per-device state shared across calls lives in static fields: the alarm broadcast
 * latch, the delayed join notifications and the pending scene cleanups.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPartitionsTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixUserConfigurationsTable;
import com.telvilix.content.HelixUserPartitionsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.TaggedItemType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.BusType;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.enums.helix.ZoneProfile;
import com.telvilix.enums.igm.IgmZoneTextToken;
import com.telvilix.enums.wtp.WtpZoneTextToken;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.remote.RequestManager;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.HelixRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.PanelUtils;
import com.telvilix.util.TagHandler;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the per-device state in the maps below is shared by every thread that
 * feeds messages in.
 */
public class HelixResponse {
    private static final String TAG = HelixResponse.class.getSimpleName();

    /**
     * Milliseconds slept between consecutive panel requests in processHighestUsedIndexes.
     * SystemClock.sleep blocks the calling thread, so an isNewHelixFamily panel that is neither
     * SIMON_CONNECT nor BAT_CONNECT and has every kind changed holds that thread for 24 sleeps,
     * about 3 s.
     */
    private static final long COMMAND_SPACING_INTERVAL = 125L;

    /**
     * The scene-cleanup task being scheduled. Pending cleanups are tracked per device in
     * sSceneFutures, so a reply for one device only cancels that device's cleanup.
     */
    private static Runnable sSceneRunner;
    /**
     * Maps a device id to the cleanup future returned by App.sScheduledExecutor. Only the
     * localScenesId case adds entries and only cancelSceneCleanup removes them, so a future that
     * already ran stays until the next cancel for that device, where cancelling it changes
     * nothing.
     */
    private static final ConcurrentHashMap<String, Future<?>> sSceneFutures = new ConcurrentHashMap<>();

    /**
     * Drops the device's pending scene cleanup, if any, before it runs. cancel(true) may interrupt
     * a cleanup that is already running, and purge asks the executor to take cancelled tasks off
     * its queue instead of leaving them until their 2 s delay passes. With no entry for the device
     * this does nothing.
     */
    private static void cancelSceneCleanup(String deviceId) {
        Future<?> pending = sSceneFutures.remove(deviceId);
        if (pending != null) {
            pending.cancel(true);
            App.sScheduledExecutor.purge();
        }
    }

    /**
     * Per-device alarm latch: true once a status showed an alarm or entry delay on an online
     * panel, false after any status that did not. A broadcast goes out only when the stored value
     * is false, so the first alarming status after start (no entry yet) is recorded but not
     * broadcast. Panel and partition statuses share the one entry per device.
     */
    private static final ConcurrentHashMap<String, Boolean> sAlarmMap = new ConcurrentHashMap<>();
    /**
     * One lazily created runnable per device id. Reusing the same instance means every
     * scheduleJoinRunner call for a device goes through that one object's executeSingular instead
     * of a new task.
     */
    private static final ConcurrentHashMap<String, HandledRunnable> sJoinRunners = new ConcurrentHashMap<>();

    /**
     * No instance state; every method is static.
     */
    HelixResponse() {

    }

    /**
     * Clears zone-event notifications for one zone of one device, remotely and then locally. Rows
     * match by event type, device and a device_type_id equal to the zone index, e.g. zone 3
     * matches device_type_id "3". Each row's _id goes to deleteNotification with a 250 ms pause
     * after it, so 4 rows block the caller for about a second; the local rows are removed
     * afterwards in one delete.
     */
    private static void deleteZoneNotifications(String deviceId,
                                                long zoneIndex) {
        final ContentResolver resolver = App.getInstance().getContentResolver();
        final Cursor cur = resolver.query(NotificationsTable.CONTENT_URI,
                new String[]{"_id"},
                "event_type = ? AND device_id_fkey = ? AND device_type_id = ?",
                new String[]{"events-notifications-zones", deviceId, String.valueOf(zoneIndex)}, null);

        // A null cursor, or one with no rows, skips both the remote deletes and the local delete.
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    String uuid = cur.getString(cur.getColumnIndexOrThrow("_id"));
                    AlulaRequest.deleteNotification(uuid, PushNoticeType.ZONES);
                    // Spaces the remote delete requests; the pause runs on the calling thread.
                    SystemClock.sleep(250L);
                } while (cur.moveToNext());
                // Runs only after every remote delete was issued and uses the same selection as
                // the query.
                resolver.delete(NotificationsTable.CONTENT_URI,
                        "event_type = ? AND device_id_fkey = ? AND device_type_id = ?",
                        new String[]{"events-notifications-zones", deviceId, String.valueOf(zoneIndex)});
            }

            cur.close();
        }
    }

    /**
     * Schedules a change notification on HelixesTable/join_partitions/<deviceId> after delay
     * milliseconds; nothing is written to any table. Callers pass 3000 ms after panel statuses and
     * NAK reasons and 1000 ms after partition statuses. The runnable is built once per device and
     * kept in sJoinRunners, so later calls reuse it with their own delay.
     */
    private static void scheduleJoinRunner(final String deviceId, long delay) {
        HandledRunnable runnable = sJoinRunners.get(deviceId);
        if (runnable == null) {
            runnable = new HandledRunnable() {
                @Override
                public void run() {
                    // Builds for example <HelixesTable URI>/join_partitions/abc123 for device
                    // abc123; only observers registered on that path are told of the change.
                    Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, "join_partitions");
                    uri = Uri.withAppendedPath(uri, deviceId);

                    App.getInstance().getContentResolver().notifyChange(uri, null);
                }
            };
            sJoinRunners.put(deviceId, runnable);
        }

        runnable.executeSingular(delay);
    }

    /**
     * Turns the panel's arming-level names into one JSON object keyed "level1", "level2" and so on
     * (1-based), stored as text in arming_level_names in place of what was there. Entries with no
     * index, an empty value or the text "null" are skipped, as are names that only restate the
     * default "levelN" or read "inactive". Example: {index: 1, value: "Arm Stay"} becomes
     * "ArmStay" under key level2, giving {"level2":"ArmStay"}.
     */
    private static void processArmingLevelNames(String deviceId, JSONArray names) {
        JSONObject obj = new JSONObject();

        for (int i = 0; i < names.length(); ++i) {
            JSONObject namePair = names.optJSONObject(i);
            int index = namePair.optInt("index", -1);
            if (index != -1) {
                // Multi-word names are joined in camel case, e.g. "Arm Stay" becomes "ArmStay"
                String name = namePair.optString("value");
                // A JSON null value comes back from optString as the text "null", so it is treated
                // like an empty name.
                if (!TextUtils.isEmpty(name) && !name.equals("null")) {
                    // Splits on runs of whitespace; only words after the first get an upper-case
                    // first letter and the rest of each word is kept, so "arm stay" becomes
                    // "armStay" and "Night Arm" becomes "NightArm".
                    String[] words = name.split("\\s+");
                    if (words.length > 1) {
                        for (int j = 1; j < words.length; ++j) {
                            String word = words[j];
                            word = word.substring(0, 1).toUpperCase() + word.substring(1);
                            words[j] = word;
                        }
                        name = TextUtils.join("", words);
                    }

                    // The panel's index is 0-based, the stored keys are 1-based.
                    index += 1;
                    // Default names are dropped even after joining: {index: 0, value: "Level 1"}
                    // joins to "Level1", which equals "level1" ignoring case, so no key is
                    // written.
                    if (!("level" + index).equalsIgnoreCase(name) && !"inactive".equalsIgnoreCase(name)) {
                        try {
                            obj.put("level" + index, name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Levels missing from this response are not carried over; the column holds only this
        // response's names, or "{}" when none survived.
        ContentValues cv = new ContentValues();
        cv.put("arming_level_names", obj.toString());
        App.getInstance().getContentResolver().update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), cv, null, null);
    }

    /**
     * Stores each level's supported arming options as one JSON object keyed "level" + (index + 1),
     * e.g. index 0 with {"x":true} becomes {"level1":{"x":true}}. Items missing an index, or whose
     * value is not an object, are left out, and the text replaces arming_level_options entirely.
     */
    private static void processArmingLevelOptionsByLevel(String deviceId, JSONArray items) {
        JSONObject obj = new JSONObject();
        for (int i = 0; i < items.length(); ++i) {
            JSONObject levelInfo = items.optJSONObject(i);
            JSONObject levelValue = levelInfo.optJSONObject("value");
            int index = levelInfo.optInt("index", -1);
            if (index != -1 && levelValue != null) {
                try {
                    obj.put("level" + (index + 1), levelValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("arming_level_options", obj.toString());
        App.getInstance().getContentResolver().update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), cv, null, null);
    }

    /**
     * Entry point for one event message. It needs a non-empty "deviceId" and a "data" object with
     * a non-empty "cmdrsp"; anything else is ignored. The cmdrsp value picks the handler, and
     * unknown values fall through without effect.
     */
    public static void processEvent(JSONObject obj) {
        final String deviceId = obj.optString("deviceId");

        final JSONObject data = obj.optJSONObject("data");
        if (!TextUtils.isEmpty(deviceId) && data != null) {
            String cmdrsp = data.optString("cmdrsp");

            if (TextUtils.isEmpty(cmdrsp)) {
                return;
            }

            switch (cmdrsp) {
                // Keypad output needs a payload object; without one the event is dropped.
                case "virtualKeypadOutput": {
                    final JSONObject payload = data.optJSONObject("payload");
                    if (payload == null) {
                        return;
                    }

                    processVirtualKeypadOutput(deviceId, payload);
                    break;
                }
                // Each element of the payload array goes to ZWaveResponse.processZwaveMessage in
                // order; elements that are not objects arrive there as null from optJSONObject.
                case "sendLocalZwave": {
                    final JSONArray payloads = data.optJSONArray("payload");
                    if (payloads == null) {
                        return;
                    }

                    for (int i = 0; i < payloads.length(); ++i) {
                        final JSONObject payload = payloads.optJSONObject(i);
                        ZWaveResponse.processZwaveMessage(deviceId, payload);
                    }

                    break;
                }
                // A NAK is turned into broadcasts only when its requestId equals
                // AccountUser.getSelf()'s API user id, compared ignoring case; the request id is
                // removed from RequestManager whether or not it matched.
                case "nak": {
                    final JSONObject payload = data.optJSONObject("payload");
                    if (payload == null) {
                        return;
                    }

                    String requestId = data.optString("requestId");
                    if (AccountUser.getSelf().getApiUserId().equalsIgnoreCase(requestId)) {
                        processNak(deviceId, payload);
                    }

                    RequestManager.getInstance().remove(requestId);

                    break;
                }
                // Both variants share one handler, which gets the whole data object because its
                // payload can be an array or a single object.
                case "sendMfdEnhanced":
                case "sendMfd":
                    processSendMfd(deviceId, data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets rf_translator_installed to true if any module's value.translatorProtocol.secondary
     * equals "hw2gig" ignoring case, otherwise false. Empty or non-object items are skipped, and
     * the |= keeps one match from being reset by later modules, e.g. modules [other, hw2gig,
     * other] still give true.
     */
    public static void processBusModuleConfig(String deviceId, JSONArray items) {
        boolean installed = false;
        for (int i = 0; i < items.length(); ++i) {
            final JSONObject module = items.optJSONObject(i);
            if (module != null && module.length() != 0) {
                final JSONObject value = module.optJSONObject("value");
                if (value != null && value.length() != 0) {
                    final JSONObject protocol = value.optJSONObject("translatorProtocol");
                    if (protocol != null && protocol.length() != 0) {
                        final String slaveType = protocol.optString("secondary");
                        installed |= "hw2gig".equalsIgnoreCase(slaveType);
                    }
                }
            }
        }

        // A false result is written as well, so a panel that no longer reports the module clears
        // an earlier true.
        ContentValues values = new ContentValues();
        values.put("rf_translator_installed", installed);
        App.getInstance().getContentResolver().update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null);
    }

    /**
     * Derives both installed flags from the lower-cased deviceType text by substring: "ZWave + RF
     * Translator" gives true and true, "RF Translator" gives false and true, and a missing type
     * gives false for both.
     */
    private static void processExpModule3Info(String deviceId, JSONObject value) {
        boolean zwaveInstalled;
        boolean rfTranslatorInstalled;
        String deviceType = value.optString("deviceType");
        if (TextUtils.isEmpty(deviceType)) {
            zwaveInstalled = rfTranslatorInstalled = false;
        } else {
            deviceType = deviceType.toLowerCase();
            zwaveInstalled = deviceType.contains("zwave");
            rfTranslatorInstalled = deviceType.contains("rf translator");
        }

        ContentValues values = new ContentValues();
        values.put("zwave_installed", zwaveInstalled);
        values.put("rf_translator_installed", rfTranslatorInstalled);
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        contentResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null);

        // Without a Z-Wave module every Z-Wave device row of this panel is removed.
        if (!zwaveInstalled) {
            contentResolver.delete(ZWaveDevicesTable.CONTENT_URI, "device_id_fkey = ?",
                    new String[]{deviceId});
        }
    }

    private static void processGatewayVersions(String deviceId, JSONObject value) {
        String version = value.optString("major", "0") + "." + value.optString("mid", "0") + "."
                + value.optString("minor", "0") + "." + value.optString("build", "0");
        ContentValues values = new ContentValues();
        values.put("firmware_version", version);
        App.getInstance().getContentResolver().update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null);
    }

    /**
     * Reconciles the local tables with the panel's highest used index for each kind of item. Each
     * index acts as a count: rows at or above it are deleted, and when it differs from the stored
     * highest_index_* value the range 0..index-1 is requested again. The new values are stored
     * before any request goes out, and replies come back later through processSendMfd. Requests
     * are spaced with blocking sleeps, so this runs long on the calling thread.
     */
    private static void processHighestUsedIndexes(String deviceId, JSONObject value) {
        // optInt gives 0 for a missing key, which counts as no items; a missing fobIndex, for
        // example, deletes every fob row of this panel below.
        final int fobIndex = value.optInt("fobIndex");
        final int mobileDeviceIndex = value.optInt("mobileDeviceIndex");
        final int sceneIndex = value.optInt("localSceneIndex");
        final int actionIndex = value.optInt("localSceneActionIndex");
        final int triggerIndex = value.optInt("localSceneTriggerIndex");
        final int userIndex = value.optInt("userIndex");
        final int zoneIndex = value.optInt("zoneIndex");
        final int pinpadIndex = value.optInt("pinpadIndex");
        // Partitions default to 1, so one partition remains when the panel does not report the
        // count.
        final int partitionIndex = value.optInt("partitionIndex", 1);
        final int sirenIndex = value.optInt("wirelessSirenIndex");
        final ContentResolver resolver = App.getInstance().getContentResolver();
        // Zone rows at or above the new count, with their tags, go before the stored values are
        // compared.
        resolver.delete(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND zone_index >= ?",
                new String[]{deviceId, String.valueOf(zoneIndex)});
        TagHandler.getInstance().handleItemRemovedAbove(deviceId, TaggedItemType.ZONE, zoneIndex);

        // Change flags, set to 1 when the new index differs from the stored one; they decide which
        // kinds are requested again.
        int updateScenes = 0;
        int updateActions = 0;
        int updateTriggers = 0;
        int updateFobs = 0;
        int updatePartitions = 0;
        int updateMobileDevices = 0;
        int updatePinpads = 0;
        int updateSirens = 0;
        int updateUsers = 0;
        int updateZones = 0;
        Cursor cursor = resolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                new String[]{"highest_index_fob",
                        "highest_index_mob_dev",
                        "highest_index_scene_action",
                        "highest_index_scene_trigger",
                        "highest_index_user",
                        "highest_index_zone",
                        "highest_index_pinpad",
                        "highest_index_partition",
                        "highest_index_siren",
                        "highest_index_scene"},
                null, null, null);
        // With no panel row the flags all stay 0, so nothing is requested, while the trims below
        // still run.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_fob")) != fobIndex) {
                    updateFobs = 1;
                }

                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_mob_dev")) != mobileDeviceIndex) {
                    updateMobileDevices = 1;
                }

                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_scene_action")) != actionIndex) {
                    updateActions = 1;
                }

                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_scene_trigger")) != triggerIndex) {
                    updateTriggers = 1;
                }

                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_user")) != userIndex) {
                    updateUsers = 1;
                }

                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_zone")) != zoneIndex) {
                    updateZones = 1;
                }

                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_pinpad")) != pinpadIndex) {
                    updatePinpads = 1;
                }

                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_partition")) != partitionIndex) {
                    updatePartitions = 1;
                }

                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_siren")) != sirenIndex) {
                    updateSirens = 1;
                }

                // Scenes are also reloaded when actions or triggers change, because each scene row
                // stores its action and trigger index lists (see processLocalScenes).
                if (cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_scene")) != sceneIndex
                        || updateTriggers != 0 || updateActions != 0) {
                    updateScenes = 1;
                }
            }

            cursor.close();
        }

        // Stored unconditionally so the next call compares against these values;
        // highest_index_zwave_name is stored here but never compared.
        ContentValues values = new ContentValues();
        values.put("highest_index_fob", fobIndex);
        values.put("highest_index_mob_dev", mobileDeviceIndex);
        values.put("highest_index_pinpad", pinpadIndex);
        values.put("highest_index_scene", sceneIndex);
        values.put("highest_index_scene_action", actionIndex);
        values.put("highest_index_scene_trigger", triggerIndex);
        values.put("highest_index_user", userIndex);
        values.put("highest_index_zone", zoneIndex);
        values.put("highest_index_siren", sirenIndex);
        values.put("highest_index_partition", partitionIndex);
        values.put("highest_index_zwave_name", value.optInt("zwaveNameIndex"));
        resolver.update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null);

        // The device type picks which request variants are sent below.
        DeviceType type = DeviceType.determineDeviceType(deviceId);

        // Partition status is fetched for BatMini and isNewHelixFamily types; names, panel options
        // and arming-level enables only for the latter. A partitionIndex of 2 requests partitions
        // 0..1.
        if (updatePartitions != 0 && (DeviceType.isBatMini(type) || DeviceType.isNewHelixFamily(type))) {
            HelixRequest.requestPartitionStatus(deviceId, 0, partitionIndex - 1);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            if (DeviceType.isNewHelixFamily(type)) {
                HelixRequest.requestPartitionName(deviceId, 0, partitionIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestPartitionPanelOptions(deviceId, 0, partitionIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestPartitionArmingLevelEnable(deviceId, 0, partitionIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }

        // Keeps fob_index values below the new count, e.g. fobIndex 3 keeps fobs 0, 1 and 2.
        resolver.delete(HelixKeyFobsTable.CONTENT_URI, "device_id_fkey = ? AND fob_index >= ?",
                new String[]{deviceId, String.valueOf(fobIndex)});

        if (updateFobs != 0) {
            HelixRequest.requestKeyfobIds(deviceId, 0, fobIndex - 1);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            HelixRequest.requestKeyfobStatuses(deviceId, 0, fobIndex - 1);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            if (DeviceType.isNewHelixFamily(type)) {
                HelixRequest.requestKeyfobPartitionAssignment(deviceId, 0, fobIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }

        // Users are trimmed by user_number the same way.
        resolver.delete(HelixUsersTable.CONTENT_URI, "device_id_fkey = ? AND user_number >= ?",
                new String[]{deviceId, String.valueOf(userIndex)});

        // isNewHelixFamily types fetch users again when users or partitions changed, since
        // partition user configuration spans both counts; other types fetch only on a user change
        // and never for BatMini.
        if (updatePartitions != 0 || updateUsers != 0) {
            if (DeviceType.isNewHelixFamily(type)) {
                HelixRequest.requestUserConfigurationGlobal(deviceId, 0, userIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestUserPartitionAssignment(deviceId, 0, userIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestPartitionUserConfiguration(deviceId, 0, userIndex - 1, 0, partitionIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            } else if (updateUsers != 0 && !DeviceType.isBatMini(type)) {
                // Runs on App.sMainExecutor, so it overlaps with the requests this thread sends
                // next. All users are marked not updated, the fetched user list is applied by
                // handleHelixUsers, rows still at updated = 0 are deleted, and PINs are requested
                // last so they land on the rows that survived.
                App.sMainExecutor.execute(() -> {
                    ContentValues usersValues = new ContentValues();
                    usersValues.put("updated", false);
                    resolver.update(HelixUsersTable.CONTENT_URI, usersValues,
                            "device_id_fkey = ?",
                            new String[]{deviceId});

                    final String userArray = AlulaRequest.getHelixUsers(deviceId);
                    AlulaResponse.handleHelixUsers(resolver, deviceId, userArray);

                    resolver.delete(HelixUsersTable.CONTENT_URI,
                            "device_id_fkey = ? AND updated = 0",
                            new String[]{deviceId});

                    HelixRequest.requestUserPin(deviceId, 0, userIndex - 1);
                });
                // SIMON_CONNECT panels get no display-name request; this one is sent without
                // waiting for the executor task above.
                if (type != DeviceType.SIMON_CONNECT) {
                    HelixRequest.requestUserDisplayName(deviceId, 0, userIndex - 1);
                    SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                }
            }
        }

        // Mobile devices at or above the new count are removed from every partition row.
        resolver.delete(HelixMobileDevicesTable.CONTENT_URI, "device_id_fkey = ? AND mob_dev_index >= ?",
                new String[]{deviceId, String.valueOf(mobileDeviceIndex)});

        if (updateMobileDevices != 0) {
            // isNewHelixFamily types use the touchpad requests plus settingsEx; others use the
            // five mobile-device requests. Both families of reply names share cases in
            // processSendMfd.
            if (DeviceType.isNewHelixFamily(type)) {
                HelixRequest.requestTouchpadConfigs(deviceId, 0, mobileDeviceIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestTouchpadStatuses(deviceId, 0, mobileDeviceIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestTouchpadVersions(deviceId, 0, mobileDeviceIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestMobileDeviceSettingsEx(deviceId, 0, mobileDeviceIndex - 1);
            } else {
                HelixRequest.requestMobileDeviceConfigs(deviceId, 0, mobileDeviceIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestMobileDeviceStatuses(deviceId, 0, mobileDeviceIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestMobileDeviceVersions(deviceId, 0, mobileDeviceIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestMobileDeviceNames(deviceId, 0, mobileDeviceIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestMobileDeviceSettings(deviceId, 0, mobileDeviceIndex - 1);
            }
            // One trailing sleep covers the last request of whichever branch ran.
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        }

        resolver.delete(HelixPinpadsTable.CONTENT_URI, "device_id_fkey = ? AND pin_pad_index >= ?",
                new String[]{deviceId, String.valueOf(pinpadIndex)});

        // isNewHelixFamily types use the partition variants of the pinpad requests.
        if (updatePinpads != 0) {
            if (DeviceType.isNewHelixFamily(type)) {
                HelixRequest.requestPartitionPinpadConfigs(deviceId, 0, pinpadIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestPartitionPinpadStatuses(deviceId, 0, pinpadIndex - 1);
            } else {
                HelixRequest.requestPinpadConfigs(deviceId, 0, pinpadIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestPinpadStatuses(deviceId, 0, pinpadIndex - 1);
            }
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        }

        resolver.delete(HelixSirensTable.CONTENT_URI, "device_id_fkey = ? AND siren_index >= ?",
                new String[]{deviceId, String.valueOf(sirenIndex)});

        // Same split as for pinpads: partition variants for isNewHelixFamily types.
        if (updateSirens != 0) {
            if (DeviceType.isNewHelixFamily(type)) {
                HelixRequest.requestPartitionSirenConfigs(deviceId, 0, sirenIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestPartitionSirenStatuses(deviceId, 0, sirenIndex - 1);
            } else {
                HelixRequest.requestSirenConfigs(deviceId, 0, sirenIndex - 1);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestSirenStatuses(deviceId, 0, sirenIndex - 1);
            }
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        }

        resolver.delete(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND zone_index >= ?",
                new String[]{deviceId, String.valueOf(zoneIndex)});
        TagHandler.getInstance().handleItemRemovedAbove(deviceId, TaggedItemType.ZONE, zoneIndex);

        if (updateZones != 0) {
            // Partition zone configuration is used for Alder WTP, isNewHelixFamily and BatMini
            // types; both reply names share one case in processSendMfd.
            if (DeviceType.isAlderWtp(type) || DeviceType.isNewHelixFamily(type) || DeviceType.isBatMini(type)) {
                HelixRequest.requestPartitionZoneConfigurations(deviceId, 0, zoneIndex - 1);
            } else {
                HelixRequest.requestZoneConfigurations(deviceId, 0, zoneIndex - 1);
            }
            // SIMON_CONNECT and BAT_CONNECT panels skip the zone-options request and the sleep
            // before it.
            if (type == DeviceType.SIMON_CONNECT || type == DeviceType.BAT_CONNECT) {
                // Skip.
            } else {
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                HelixRequest.requestZoneOptions(deviceId, 0, zoneIndex - 1);
            }
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            HelixRequest.requestZoneStatuses(deviceId, 0, zoneIndex - 1);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        }

        // Scene actions are stored with their index as _id, so the trim compares _id against the
        // count.
        resolver.delete(HelixSceneActionsTable.CONTENT_URI, "device_id_fkey = ? AND _id >= ?",
                new String[]{deviceId, String.valueOf(actionIndex)});

        if (updateActions != 0) {
            // When the count changed, every action of this panel is cleared through the no_notice
            // path before the whole range 0..actionIndex-1 is requested again.
            resolver.delete(Uri.withAppendedPath(HelixSceneActionsTable.CONTENT_URI, "no_notice"),
                    "device_id_fkey = ?",
                    new String[]{deviceId});
            HelixRequest.requestLocalSceneActions(deviceId, 0, actionIndex - 1);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        }

        resolver.delete(HelixSceneTriggersTable.CONTENT_URI, "device_id_fkey = ? AND _id >= ?",
                new String[]{deviceId, String.valueOf(triggerIndex)});

        if (updateTriggers != 0) {
            // Triggers follow the action pattern: cleared through no_notice, then requested again
            // over the whole range.
            resolver.delete(Uri.withAppendedPath(HelixSceneTriggersTable.CONTENT_URI, "no_notice"),
                    "device_id_fkey = ?",
                    new String[]{deviceId});
            HelixRequest.requestLocalSceneTriggers(deviceId, 0, triggerIndex - 1);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        }

        // Scenes are trimmed by scene_index rather than _id, because a scene's _id holds its panel
        // id.
        resolver.delete(HelixScenesTable.CONTENT_URI, "device_id_fkey = ? AND scene_index >= ?",
                new String[]{deviceId, String.valueOf(sceneIndex)});

        if (updateScenes != 0) {
            // Mark and sweep: every scene is set to updated = 0, processLocalScenes sets 1 on each
            // reply, and the cleanup scheduled in the localScenesId case deletes rows still at 0.
            // The values object is reused after clear.
            values.clear();
            values.put("updated", 0);
            resolver.update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"), values,
                    "device_id_fkey = ?", new String[]{deviceId});
            HelixRequest.requestLocalScenes(deviceId, 0, sceneIndex - 1);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            // With a count of 0 or less, the ACTION_SCENE_LOADING_COMPLETE broadcast that the
            // localScenesId cleanup would otherwise send is sent here at once.
            if (sceneIndex <= 0) {
                Intent intent = new Intent("ACTION_SCENE_LOADING_COMPLETE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Writes one key fob slot. An id of 0 marks the slot empty and deletes every row for that fob
     * index on all partitions. Otherwise id, 8-digit upper-case hex (255 gives "000000FF", -1
     * gives "FFFFFFFF"), type, name and sort name are updated on all existing rows for the index;
     * only when none exist is one row inserted without a partition, which
     * processKeyfobPartitionAssignment can copy to each assigned partition.
     */
    public static void processKeyFobIds(String deviceId, long index, JSONObject value) {
        int id = value.optInt("id");
        ContentResolver resolver = App.getInstance().getContentResolver();
        if (id == 0) {
            resolver.delete(HelixKeyFobsTable.CONTENT_URI, "device_id_fkey = ? AND fob_index = ?",
                    new String[]{deviceId, String.valueOf(index)});
            return;
        }

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("_id_hex", String.format("%08X", id));
        values.put("fob_type", value.optString("deviceType"));

        String name = value.optString("fobName");
        if (TextUtils.isEmpty(name)) {
            // The default name uses the 1-based slot number, so index 2 fills the resource with
            // "3".
            name = App.getInstance().getString(R.string.unknown_keyfob, String.valueOf(1L + index));
        }
        // The sort key falls back to the name when no fobSort is given.
        String fobSort = value.optString("fobSort");
        if (TextUtils.isEmpty(fobSort)) {
            fobSort = name;
        }
        values.put("name", name);
        values.put("name_sort", fobSort);

        int updated = resolver.update(HelixKeyFobsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND fob_index = ?",
                new String[]{deviceId, String.valueOf(index)}
        );
        if (updated == 0) {
            values.put("fob_index", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixKeyFobsTable.CONTENT_URI, values);
        }
    }

    /**
     * Applies per-partition assignments for key fobs. For each fob index the identity columns are
     * copied from an existing row of that fob, then a row is upserted for each partition flagged
     * true and removed for each flagged false, e.g. [true, false, true] keeps rows for partitions
     * 0 and 2 and deletes partition 1. A missing or empty list becomes [true], partition 0 only.
     * If the fob has no row yet nothing is written for it, so its id has to be processed first.
     */
    private static void processKeyfobPartitionAssignment(String deviceId, JSONArray items) {
        for (int i = 0; i < items.length(); ++i) {
            JSONObject assignment = items.optJSONObject(i);
            if (assignment != null) {
                int index = assignment.optInt("index", -1);
                if (index != -1) {
                    JSONArray partitions = assignment.optJSONArray("value");
                    if (partitions == null) {
                        partitions = new JSONArray();
                    }
                    if (partitions.length() == 0) {
                        partitions.put(true);
                    }
                    ContentResolver resolver = App.getInstance().getContentResolver();
                    Cursor cursor = resolver.query(HelixKeyFobsTable.CONTENT_URI,
                            new String[]{"_id", "_id_hex", "name", "name_sort", "fob_type"},
                            "device_id_fkey = ? AND fob_index = ?",
                            new String[]{deviceId, String.valueOf(index)},
                            "fob_index LIMIT 1");
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        String idHex = cursor.getString(cursor.getColumnIndexOrThrow("_id_hex"));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        String sort = cursor.getString(cursor.getColumnIndexOrThrow("name_sort"));
                        String type = cursor.getString(cursor.getColumnIndexOrThrow("fob_type"));

                        ContentValues cv = new ContentValues();
                        cv.put("_id", id);
                        cv.put("_id_hex", idHex);
                        cv.put("fob_type", type);
                        cv.put("name", name);
                        cv.put("name_sort", sort);

                        // Rows for partitions past the end of the list are neither updated nor
                        // deleted.
                        for (int j = 0; j < partitions.length(); ++j) {
                            if (partitions.optBoolean(j)) {
                                int updated = resolver.update(HelixKeyFobsTable.CONTENT_URI, cv,
                                        "device_id_fkey = ? AND partition_index_fkey = ? AND fob_index = ?",
                                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)});
                                if (updated == 0) {
                                    cv.put("fob_index", index);
                                    cv.put("device_id_fkey", deviceId);
                                    cv.put("partition_index_fkey", j);
                                    resolver.insert(HelixKeyFobsTable.CONTENT_URI, cv);
                                    // The partition key is removed so the next partition's update
                                    // does not move that row to this partition number; the device
                                    // and index keys stay because they match every later
                                    // selection.
                                    cv.remove("partition_index_fkey");
                                }
                            } else {
                                resolver.delete(HelixKeyFobsTable.CONTENT_URI,
                                        "device_id_fkey = ? AND partition_index_fkey = ? AND fob_index = ?",
                                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)});
                            }
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Copies status flags onto every existing row of each fob index; nothing is inserted, so
     * status for an unknown fob is dropped. Items with no index or value object are skipped,
     * missing flags are written as false and a missing signalLevel as NaN from optDouble. The keys
     * sirenReceiverSupFail and sirenSeqOutOfSync feed receiver_sup_fail and fob_seq_sync.
     * processZoneStatus also feeds this for WTP zones.
     */
    private static void processKeyfobStatus(String deviceId, JSONArray items) {
        for (int i = 0; i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                int index = item.optInt("index", -1);
                if (index != -1) {
                    JSONObject value = item.optJSONObject("value");
                    if (value != null) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("ac_fail", value.optBoolean("acFail"));
                        contentValues.put("low_batt", value.optBoolean("lowBattery"));
                        contentValues.put("panel_seq_sync", value.optBoolean("panelSeqOutOfSync"));
                        contentValues.put("power_up", value.optBoolean("powerUp"));
                        contentValues.put("receiver_sup_fail", value.optBoolean("sirenReceiverSupFail"));
                        contentValues.put("signal_level", value.optDouble("signalLevel"));
                        contentValues.put("fob_seq_sync", value.optBoolean("sirenSeqOutOfSync"));
                        contentValues.put("superv_fail", value.optBoolean("supFail"));
                        contentValues.put("tamper", value.optBoolean("tamper"));
                        contentValues.put("open", value.optBoolean("open"));
                        App.getInstance().getContentResolver().update(HelixKeyFobsTable.CONTENT_URI,
                                contentValues,
                                "device_id_fkey = ? AND fob_index = ?",
                                new String[]{deviceId, String.valueOf(index)});
                    }
                }
            }
        }
    }

    /**
     * Upserts one scene action keyed by device and _id = action index; action_data holds the data
     * object as JSON text, or "{}" when it is absent, so readers always find a JSON object there.
     */
    private static void processLocalSceneActions(String deviceId, int index, JSONObject object) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("action_type", object.optString("sceneActionType"));
        JSONObject data = object.optJSONObject("data");
        if (data == null) {
            values.put("action_data", "{}");
        } else {
            values.put("action_data", data.toString());
        }
        int updated = resolver.update(HelixSceneActionsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(index)});
        if (updated == 0) {
            values.put("_id", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);
        }

    }

    /**
     * Same upsert as for actions, keyed by trigger index as _id; the three flags default to false
     * and trigger_data falls back to "{}".
     */
    private static void processLocalSceneTriggers(String deviceId, int index, JSONObject object) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("trigger_type", object.optString("sceneTriggerType"));
        values.put("not_trigger", object.optBoolean("notTrigger"));
        values.put("conditional", object.optBoolean("conditional"));
        values.put("ignore_conditions", object.optBoolean("ignoreConditions"));
        JSONObject data = object.optJSONObject("data");
        if (data == null) {
            values.put("trigger_data", "{}");
        } else {
            values.put("trigger_data", data.toString());
        }
        int updated = resolver.update(HelixSceneTriggersTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(index)});
        if (updated == 0) {
            values.put("_id", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);
        }
    }

    /**
     * Upserts one scene keyed by its panel id rather than its slot, so a scene reported at a new
     * slot updates scene_index while alt_id keeps the slot from its first insert. A missing id
     * skips the entry. desired_active is reset to -1 on every reply, and updated = 1 marks the
     * scene as seen for the sweep scheduled in the localScenesId case. Index lists are stored as
     * JSON text, e.g. "[0,3]", or "[]" when missing or empty.
     */
    private static void processLocalScenes(String deviceId, int index, JSONObject object) {
        int sceneId = object.optInt("id", -1);
        if (sceneId == -1) {
            return;
        }

        ContentResolver resolver = App.getInstance().getContentResolver();
        JSONArray actionIndexes = object.optJSONArray("actionIndexes");
        JSONArray triggerIndexes = object.optJSONArray("triggerIndexes");
        String actionIdsString = actionIndexes != null && actionIndexes.length() > 0 ? actionIndexes.toString() : "[]";
        String triggerIdsString = triggerIndexes != null && triggerIndexes.length() > 0 ? triggerIndexes.toString() : "[]";

        ContentValues values = new ContentValues();
        values.put("scene_index", index);
        values.put("scene_name", object.optString("name"));
        values.put("active", object.optBoolean("active"));
        values.put("desired_active", -1);
        values.put("action_ids", actionIdsString);
        values.put("trigger_ids", triggerIdsString);
        values.put("updated", 1);

        int updated = resolver.update(HelixScenesTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(sceneId)});
        if (updated == 0) {
            values.put("_id", sceneId);
            values.put("alt_id", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixScenesTable.CONTENT_URI, values);
        }
    }

    /**
     * Stores the panel coordinates only when they differ after old and new are both cut to six
     * decimals with floor. Example: 37.12345678 gives 37.123456, while -122.1234567 gives
     * -122.123457, since floor moves negatives away from zero. Missing values count as 0.0, and
     * with no stored row the old pair is 0,0, so a reported 0,0 writes nothing.
     */
    private static void processLocationInfo(String deviceId, JSONObject object) {
        ContentResolver resolver = App.getInstance().getContentResolver();

        double newLatitude = object.optDouble("latitude", 0.0);
        double newLongitude = object.optDouble("longitude", 0.0);
        newLatitude = Math.floor(newLatitude * 1e6) / 1e6;
        newLongitude = Math.floor(newLongitude * 1e6) / 1e6;

        double oldLatitude = 0;
        double oldLongitude = 0;
        Cursor cursor = resolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                new String[]{"latitude", "longitude"},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                oldLatitude = cursor.getDouble(
                        cursor.getColumnIndexOrThrow("latitude"));
                oldLongitude = cursor.getDouble(
                        cursor.getColumnIndexOrThrow("longitude"));
            }
            cursor.close();
        }

        // Truncate to six decimals before comparing locations
        oldLatitude = Math.floor(oldLatitude * 1e6) / 1e6;
        oldLongitude = Math.floor(oldLongitude * 1e6) / 1e6;


        // An unchanged pair issues no update at all.
        if (oldLatitude != newLatitude || oldLongitude != newLongitude) {
            ContentValues values = new ContentValues();
            values.put("latitude", newLatitude);
            values.put("longitude", newLongitude);
            resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values,
                    null, null);
        }
    }

    /**
     * Builds a mobile device's key from its hardwareId array and upserts one row per assigned
     * partition. Each element is cast to a byte and printed as two upper-case hex digits, so 255
     * and -1 both give "FF" and 256 gives "00". Helipad and LED keypad types are assembled in
     * reverse order. Leading "00" pairs are stripped, e.g. [0, 0, 26, 43] gives "1A2B"; an
     * all-zero or empty array leaves an empty key and the entry is skipped.
     */
    private static void processMobileDeviceConfig(String deviceId,
                                                  long index,
                                                  JSONObject value) {
        JSONArray macAddress = value.optJSONArray("hardwareId");
        if (macAddress == null) {
            return;
        }

        String deviceType = value.optString("deviceType");

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < macAddress.length(); ++i) {
            byte add = (byte) macAddress.optInt(i);
            String octet = String.format("%02X", add);
            // Case-insensitive type check; prepending each octet reverses the byte order for these
            // two types, e.g. [1, 2] gives "0201".
            if (deviceType.equalsIgnoreCase("helipad") || deviceType.equalsIgnoreCase("led keypad")) {
                sb.insert(0, octet);
            } else {
                sb.append(octet);
            }
        }
        String mac = sb.toString().trim();
        while (mac.startsWith("00")) {
            mac = mac.substring(2);
        }
        if (TextUtils.isEmpty(mac)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("_id", mac);
        values.put("type", deviceType);
        values.put("mob_dev_type", deviceType);
        values.put("mob_device_id", value.optInt("deviceId"));
        values.put("name", value.optString("name"));
        values.put("bus_module_index", value.optInt("busModuleIndex"));
        values.put("commercial_mode", value.optBoolean("commercialMode"));
        values.put("connect_method", value.optString("connectionMethod"));
        // enabled defaults to true when the key is missing; the other flags default to false.
        values.put("enabled", value.optBoolean("enabled", true));
        values.put("installer", value.optBoolean("installer"));
        values.put("supervised", value.optBoolean("supervised"));
        values.put("preferred_partition", value.optInt("preferredPartition"));

        JSONArray partitions = value.optJSONArray("partitions");
        if (partitions == null) {
            partitions = new JSONArray();
        }
        // A missing or empty partition list is treated as partition 0 only.
        if (partitions.length() == 0) {
            partitions.put(true);
        }

        ContentResolver resolver = App.getInstance().getContentResolver();
        for (int j = 0; j < partitions.length(); ++j) {
            if (partitions.optBoolean(j)) {
                int updated = resolver.update(HelixMobileDevicesTable.CONTENT_URI, values,
                        "device_id_fkey = ? AND partition_index_fkey = ? AND mob_dev_index = ?",
                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)});
                if (updated == 0) {
                    values.put("device_id_fkey", deviceId);
                    values.put("partition_index_fkey", j);
                    values.put("mob_dev_index", index);
                    resolver.insert(HelixMobileDevicesTable.CONTENT_URI, values);
                    // Removed so the next partition's update does not move that row to this
                    // partition number; device and index keys stay since they match every later
                    // selection.
                    values.remove("partition_index_fkey");
                }
            } else {
                resolver.delete(HelixMobileDevicesTable.CONTENT_URI,
                        "device_id_fkey = ? AND partition_index_fkey = ? AND mob_dev_index = ?",
                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)});
            }
        }
    }

    /**
     * Copies status fields onto existing mobile-device rows; nothing is inserted. For the
     * mobileDeviceStatus reply any partitions list is ignored and only partition 0 rows change;
     * for touchpadStatus each reported partition flagged true gets the update. The data object is
     * stored as JSON text, "{}" when absent.
     */
    private static void processMobileDeviceStatus(String deviceId,
                                                  JSONArray values,
                                                  boolean isMobileDevice) {
        for (int i = 0; i < values.length(); ++i) {
            JSONObject obj = values.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            int index = obj.optInt("index", -1);
            if (index == -1) {
                continue;
            }

            JSONObject value = obj.optJSONObject("value");
            if (value == null) {
                continue;
            }

            ContentValues cv = new ContentValues();
            cv.put("ac_fail", value.optBoolean("acFail"));
            JSONObject data = value.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            cv.put("data", data.toString());
            cv.put("data_scale", value.optString("dataScale"));
            cv.put("internet", value.optBoolean("hasInternetAccess"));
            cv.put("key_tamper", value.optBoolean("keystrokeTamper"));
            cv.put("low_batt", value.optBoolean("lowBattery"));
            cv.put("offsite_up", value.optBoolean("offsite"));
            cv.put("power_up", value.optBoolean("powerUp"));
            cv.put("primary_power", value.optString("primPowerSource"));
            cv.put("raw_data", value.optDouble("rawData"));
            cv.put("reed_sw_open", value.optBoolean("reedSwitchOpen"));
            cv.put("signal_level", value.optDouble("rssi"));
            cv.put("seq_sync", value.optBoolean("seqOutOfSync"));
            cv.put("superv_fail", value.optBoolean("supFail"));
            cv.put("tamper", value.optBoolean("tamper"));

            JSONArray partitions = null;
            // isMobileDevice is true only for the mobileDeviceStatus reply name.
            if (!isMobileDevice) {
                partitions = value.optJSONArray("partitions");
            }
            if (partitions == null) {
                partitions = new JSONArray();
            }
            if (partitions.length() == 0) {
                partitions.put(true);
            }

            ContentResolver resolver = App.getInstance().getContentResolver();
            for (int j = 0; j < partitions.length(); ++j) {
                if (partitions.optBoolean(j)) {
                    resolver.update(HelixMobileDevicesTable.CONTENT_URI, cv,
                            "device_id_fkey = ? AND partition_index_fkey = ? AND mob_dev_index = ?",
                            new String[]{deviceId, String.valueOf(j), String.valueOf(index)});
                }
            }
        }
    }

    /**
     * Stores each item's whole version object as JSON text in versions on every partition row of
     * that index; items missing an index or value are skipped and nothing is inserted.
     */
    private static void processMobileDeviceVersions(String deviceId, JSONArray values) {
        for (int i = 0; i < values.length(); ++i) {
            JSONObject obj = values.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            int index = obj.optInt("index", -1);
            if (index == -1) {
                continue;
            }

            JSONObject value = obj.optJSONObject("value");
            if (value == null) {
                continue;
            }

            ContentValues cv = new ContentValues();
            cv.put("versions", value.toString());
            App.getInstance().getContentResolver().update(HelixMobileDevicesTable.CONTENT_URI, cv,
                    "device_id_fkey = ? AND mob_dev_index = ?",
                    new String[]{deviceId, String.valueOf(index)});
        }
    }

    /**
     * Turns each NAK reason into a local broadcast carrying EXTRA_DEVICE_ID. A "Multi-field"
     * reason carries the real text in data.reason. Seven texts, matched ignoring case, each map to
     * one ACTION_* intent; any other text broadcasts nothing. Every reason with usable text,
     * recognised or not, also schedules the join notification 3 s out, while skipped entries do
     * not.
     */
    private static void processNak(final String deviceId, JSONObject value) {
        JSONArray reasons = value.optJSONArray("nakReasons");
        if (reasons == null || reasons.length() == 0) {
            return;
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getInstance());
        for (int i = 0; i < reasons.length(); ++i) {
            JSONObject reason = reasons.optJSONObject(i);
            if (reason == null) {
                continue;
            }

            String nakReason = reason.optString("reason");
            if (TextUtils.isEmpty(nakReason)) {
                continue;
            }

            // Only this wrapper check is case-sensitive; the inner text is then matched like a
            // plain reason.
            if (nakReason.equals("Multi-field")) {
                JSONObject data = reason.optJSONObject("data");
                if (data == null) {
                    continue;
                }

                nakReason = data.optString("reason");
                if (TextUtils.isEmpty(nakReason)) {
                    continue;
                }
            }


            if (nakReason.equalsIgnoreCase("Invalid Access Code")) {
                final Intent intent = new Intent("ACTION_INVALID_ACCESS_CODE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                broadcastManager.sendBroadcast(intent);
            } else if (nakReason.equalsIgnoreCase("Insufficient Resources")) {
                final Intent intent = new Intent("ACTION_INSUFFICIENT_RESOURCES");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                broadcastManager.sendBroadcast(intent);
            } else if (nakReason.equalsIgnoreCase("Invalid User Number")) {
                final Intent intent = new Intent("ACTION_INVALID_USER_NUMBER");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                broadcastManager.sendBroadcast(intent);
            } else if (nakReason.equalsIgnoreCase("System Timeout")) {
                final Intent intent = new Intent("ACTION_SYSTEM_TIMEOUT");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                broadcastManager.sendBroadcast(intent);
            } else if (nakReason.equalsIgnoreCase("Bypass Not Allowed")) {
                final Intent intent = new Intent("ACTION_BYPASS_NOT_ALLOWED");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                broadcastManager.sendBroadcast(intent);
            } else if (nakReason.equalsIgnoreCase("Protest Open Zones")) {
                final Intent intent = new Intent("ACTION_PROTEST_OPEN_ZONES");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                broadcastManager.sendBroadcast(intent);
            } else if (nakReason.equalsIgnoreCase("Zone Bypass Failed")) {
                final Intent intent = new Intent("ACTION_ZONE_BYPASS_FAILED");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                broadcastManager.sendBroadcast(intent);
            }

            // Each reason reschedules through the same per-device runnable.
            scheduleJoinRunner(deviceId, 3000L);
        }
    }

    private static void processProtestReasons(String deviceId, JSONArray value) {
        // Protest reasons are currently ignored.
    }

    /**
     * Copies panel limits and identity into the panel row. maxPartitionsSupported defaults to 1,
     * the other counts to 0. The bus type comes from three booleans through
     * BusType.getFromBooleans and is stored as its JSON string.
     */
    private static void processPanelDefinition(String deviceId, JSONObject value) {
        ContentValues cv = new ContentValues();
        cv.put("sub_panel_type", value.optString("panelId"));
        cv.put("max_code_length", value.optInt("maxAccessCodeLength"));
        cv.put("max_partitions", value.optInt("maxPartitionsSupported", 1));
        cv.put("max_users", value.optInt("maxUsers"));
        cv.put("max_zones", value.optInt("maxZones"));
        cv.put("hardware_id", value.optString("hardwareId"));

        BusType type = BusType.getFromBooleans(value.optBoolean("panelBusFullControl"),
                value.optBoolean("panelBusVirtualKeypad"), value.optBoolean("keyswitchArming"));
        cv.put("bus_type", type.getJsonString());

        App.getInstance().getContentResolver().update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), cv, null, null);
    }

    /**
     * Applies a panel-wide status to the panel row. Only keys present in the message are written,
     * so a partial status leaves other columns as they were. When armingLevel is present,
     * PanelUtils.shouldUpdate can drop the whole message first. The row is updated, or inserted
     * with device_id_fkey when none exists; then the join notification is scheduled and the alarm
     * latch in sAlarmMap is checked.
     */
    private static void processPanelStatus(final String deviceId, JSONObject status) {
        // The gate applies only to messages carrying armingLevel; all others are written.
        if (status.has("armingLevel")) {
            final AlarmType alarmType = AlarmType.getFromValue(status.optString("alarmType"));
            boolean armingProtest = status.optBoolean("armingProtest");
            int armingLevel = status.optInt("armingLevel");
            int entryExitDelayTimer = status.optInt("entryExitDelayTimer");

            if (!PanelUtils.shouldUpdate(deviceId, alarmType, armingProtest, armingLevel, entryExitDelayTimer)) {
                return;
            }
        }

        ContentValues values = new ContentValues();

        if (status.has("acFailure")) {
            values.put("ac_failure", status.optBoolean("acFailure"));
        }

        if (status.has("alarmPanelCoverTamper")) {
            values.put("alarm_panel_cover_tamper", status.optBoolean("alarmPanelCoverTamper"));
        }

        if (status.has("alarmPanelWallTamper")) {
            values.put("alarm_panel_wall_tamper", status.optBoolean("alarmPanelWallTamper"));
        }

        if (status.has("alarmReportAborted")) {
            values.put("alarm_report_aborted", status.optBoolean("alarmReportAborted"));
        }

        if (status.has("alarmReportCanceled")) {
            values.put("alarm_report_canceled", status.optBoolean("alarmReportCanceled"));
        }

        // With no alarmType key the latch below sees NO_ALARM.
        String alarmType = AlarmType.NO_ALARM.getJsonString();
        if (status.has("alarmType")) {
            alarmType = status.optString("alarmType");
            values.put("alarm_type", alarmType);
        }

        if (status.has("alarmTypeMemory")) {
            values.put("alarm_type_memory", status.optString("alarmTypeMemory"));
        }

        if (status.has("alarmZones")) {
            values.put("alarm_zones", status.optBoolean("alarmZones"));
        }

        if (status.has("armingLevel")) {
            values.put("arming_level", status.optInt("armingLevel"));
        }

        if (status.has("armingProtest")) {
            values.put("arming_protest", status.optBoolean("armingProtest"));
        }

        if (status.has("armingProtestGeneric")) {
            values.put("arming_protest_generic", status.optBoolean("armingProtestGeneric"));
        }

        if (status.has("armingSilent")) {
            values.put("arming_silent", status.optBoolean("armingSilent"));
        }

        if (status.has("armingWithNoDelay")) {
            values.put("arming_no_delay", status.optBoolean("armingWithNoDelay"));
        }

        if (status.has("btleEnrollModeEnabled")) {
            values.put("ble_enroll_mode", status.optBoolean("btleEnrollModeEnabled"));
        }

        if (status.has("bypassedZones")) {
            values.put("bypassed_zones", status.optBoolean("bypassedZones"));
        }

        if (status.has("busModuleTrouble")) {
            values.put("bus_type_trouble", status.optBoolean("busModuleTrouble"));
        }

        if (status.has("busScanActive")) {
            values.put("bus_scan", status.optBoolean("busScanActive"));
        }

        if (status.has("cellularInterfaceTrouble")) {
            values.put("cell_interf_trouble", status.optBoolean("cellularInterfaceTrouble"));
        }

        if (status.has("CEArmingSupervisionTroubleZones")) {
            values.put("ce_arming_superv_trouble_zones", status.optBoolean("CEArmingSupervisionTroubleZones"));
        }

        if (status.has("CECompliantMode")) {
            values.put("ce_compliant_mode", status.optBoolean("CECompliantMode"));
        }

        if (status.has("chimeModeEnabled")) {
            values.put("chime_mode", status.optBoolean("chimeModeEnabled"));
        }

        if (status.has("configVersion")) {
            values.put("config_version", status.optInt("configVersion"));
        }

        // Both version keys target config_version; when both are present, configurationDataVersion
        // is written later and wins.
        if (status.has("configurationDataVersion")) {
            values.put("config_version", status.optInt("configurationDataVersion"));
        }

        if (status.has("csCommFail")) {
            values.put("cs_comm_fail", status.optBoolean("csCommFail"));
        }

        if (status.has("daughterBoardTrouble")) {
            values.put("daughter_brd_trouble", status.optBoolean("daughterBoardTrouble"));
        }

        if (status.has("dealerCodeOutOfSync")) {
            values.put("dealer_code_out_of_sync", status.optBoolean("dealerCodeOutOfSync"));
        }

        if (status.has("enrollModeActive")) {
            values.put("enroll_mode", status.optBoolean("enrollModeActive"));
        }

        if (status.has("entryExitDelayTimer")) {
            values.put("entry_exit_delay_timer", status.optInt("entryExitDelayTimer"));
        }

        // onboard_ethernet_trouble is written again from onboardEthernetTrouble below, which wins
        // when both keys are present.
        if (status.has("ethernetInterfaceTrouble")) {
            values.put("onboard_ethernet_trouble", status.optBoolean("ethernetInterfaceTrouble"));
        }

        if (status.has("expansionSlot1Trouble")) {
            values.put("expansion_slot_1_trouble", status.optBoolean("expansionSlot1Trouble"));
        }

        if (status.has("expansionSlot2Trouble")) {
            values.put("expansion_slot_2_trouble", status.optBoolean("expansionSlot2Trouble"));
        }

        if (status.has("expansionSlot3Trouble")) {
            values.put("expansion_slot_3_trouble", status.optBoolean("expansionSlot3Trouble"));
        }

        if (status.has("fireTrouble")) {
            values.put("fire_trouble", status.optBoolean("fireTrouble"));
        }

        if (status.has("firmwareUpdateInProgress")) {
            values.put("firmware_updating", status.optBoolean("firmwareUpdateInProgress"));
        }

        if (status.has("firmwareUpdatePending")) {
            values.put("firmware_update_pending", status.optBoolean("firmwareUpdatePending"));
        }

        if (status.has("helipadTrouble")) {
            values.put("helipad_trouble", status.optBoolean("helipadTrouble"));
        }

        if (status.has("inCommunicatorDelay")) {
            values.put("in_comm_delay", status.optBoolean("inCommunicatorDelay"));
        }

        // Stays false when the key is absent, so only a reported entry delay counts toward the
        // alarm latch.
        boolean inEntryDelay = false;
        if (status.has("inEntryDelay")) {
            inEntryDelay = status.optBoolean("inEntryDelay");
            values.put("in_entry_delay", inEntryDelay);
        }

        if (status.has("inExitDelay")) {
            values.put("in_exit_delay", status.optBoolean("inExitDelay"));
        }

        if (status.has("keyfobTrouble")) {
            values.put("keyfob_trouble", status.optBoolean("keyfobTrouble"));
        }

        if (status.has("keypadsLockedOut")) {
            values.put("keypad_lockout", status.optBoolean("keypadsLockedOut"));
        }

        if (status.has("keystrokeTamper")) {
            values.put("keystroke_tamper", status.optBoolean("keystrokeTamper"));
        }

        if (status.has("localSecurityAppDeviceTrouble")) {
            values.put("local_security_app_device_trouble", status.optBoolean("localSecurityAppDeviceTrouble"));
        }

        if (status.has("lowBattery")) {
            values.put("low_battery", status.optBoolean("lowBattery"));
        }

        if (status.has("lowBatteryShutdown")) {
            values.put("low_battery_shutdown", status.optBoolean("lowBatteryShutdown"));
        }

        if (status.has("lowPowerMode")) {
            values.put("low_power_mode", status.optBoolean("lowPowerMode"));
        }

        if (status.has("lowBatteryZones")) {
            values.put("low_battery_zones", status.optBoolean("lowBatteryZones"));
        }

        if (status.has("masterCodeOutOfSync")) {
            values.put("master_code_out_of_sync", status.optBoolean("masterCodeOutOfSync"));
        }

        if (status.has("missingBattery")) {
            values.put("missing_battery", status.optBoolean("missingBattery"));
        }

        if (status.has("mobileDeviceTrouble")) {
            values.put("mobile_dev_trouble", status.optBoolean("mobileDeviceTrouble"));
        }

        if (status.has("onboardEthernetTrouble")) {
            values.put("onboard_ethernet_trouble", status.optBoolean("onboardEthernetTrouble"));
        }

        if (status.has("openZones")) {
            values.put("open_zones", status.optBoolean("openZones"));
        }

        if (status.has("panelGenericTrouble")) {
            values.put("panel_generic_trouble", status.optBoolean("panelGenericTrouble"));
        }

        // program_active is written again from programModeActive below, which wins when both keys
        // appear.
        if (status.has("panelInProgramMode")) {
            values.put("program_active", status.optBoolean("panelInProgramMode"));
        }

        if (status.has("panelProgrammingComplete")) {
            values.put("program_complete", status.optBoolean("panelProgrammingComplete"));
        }

        if (status.has("panelSetupMode")) {
            values.put("setup_mode", status.optBoolean("panelSetupMode"));
        }

        // The true flags are counted and partition status is requested for 0..count-1, so [true,
        // true, false] requests 0..1 and [true, false, true] also requests 0..1. A value that is
        // not an array is stored as [true]; an empty array is stored as [true] with no request.
        if (status.has("partitions")) {
            JSONArray partitions = status.optJSONArray("partitions");
            if (partitions == null) {
                partitions = new JSONArray();
            } else {
                int max = 0;
                for (int i = 0; i < partitions.length(); ++i) {
                    if (partitions.optBoolean(i)) {
                        max++;
                    }
                }

                if (max > 0) {
                    HelixRequest.requestPartitionStatus(deviceId, 0, max - 1);
                }
            }
            if (partitions.length() == 0) {
                partitions.put(true);
            }
            values.put("partitions", partitions.toString());
        }

        if (status.has("pinPadTrouble")) {
            values.put("pinpad_trouble", status.optBoolean("pinPadTrouble"));
        }

        if (status.has("powerBoostEnabled")) {
            values.put("power_boost", status.optBoolean("powerBoostEnabled"));
        }

        if (status.has("powerBoostFailed")) {
            values.put("power_boost_failed", status.optBoolean("powerBoostFailed"));
        }

        if (status.has("programModeActive")) {
            values.put("program_active", status.optBoolean("programModeActive"));
        }

        // The panel reports a disabled flag and the column holds its inverse, e.g.
        // quickArmDisabled true stores quick_arm false.
        if (status.has("quickArmDisabled")) {
            values.put("quick_arm", !status.optBoolean("quickArmDisabled"));
        }

        if (status.has("quickBypassDisabled")) {
            values.put("quick_bypass", !status.optBoolean("quickBypassDisabled"));
        }

        if (status.has("readyToArm")) {
            values.put("ready_to_arm", status.optBoolean("readyToArm"));
        }

        if (status.has("receiverJam")) {
            values.put("receiver_jam", status.optBoolean("receiverJam"));
        }

        if (status.has("serverCommFail")) {
            values.put("server_comm_fail", status.optBoolean("serverCommFail"));
        }

        if (status.has("sirenTroubleCondition")) {
            values.put("siren_trouble", status.optBoolean("sirenTroubleCondition"));
        }

        if (status.has("statusVersion")) {
            values.put("status_version", status.optInt("statusVersion"));
        }

        if (status.has("supervisoryZones")) {
            values.put("supervisory_zones", status.optBoolean("supervisoryZones"));
        }

        if (status.has("systemTestEnabled")) {
            values.put("system_test", status.optBoolean("systemTestEnabled"));
        }

        if (status.has("tamperZones")) {
            values.put("tamper_zones", status.optBoolean("tamperZones"));
        }

        if (status.has("touchpadDiagnosticModeEnabled")) {
            values.put("touchpad_diag", status.optBoolean("touchpadDiagnosticModeEnabled"));
        }

        if (status.has("troubleBeepsActive")) {
            values.put("trouble_beeps_active", status.optBoolean("troubleBeepsActive"));
        }

        if (status.has("troubleZones")) {
            values.put("trouble_zones", status.optBoolean("troubleZones"));
        }

        if (status.has("ulConfigurationEnabled")) {
            values.put("UL_CONFIG", status.optBoolean("ulConfigurationEnabled"));
        }

        if (status.has("unenrolledModuleDetected")) {
            values.put("unenrolled_module", status.optBoolean("unenrolledModuleDetected"));
        }

        if (status.has("validUserCredReceived")) {
            values.put("valid_cred_received", status.optBoolean("validUserCredReceived"));
        }

        if (status.has("wifiInfrastructureTrouble")) {
            values.put("wifi_infra_trouble", status.optBoolean("wifiInfrastructureTrouble"));
        }

        if (status.has("wifiSoftApTrouble")) {
            values.put("wifi_soft_ap_trouble", status.optBoolean("wifiSoftApTrouble"));
        }

        ContentResolver resolver = App.getInstance().getContentResolver();
        // Updates through the per-device URI with no selection.
        int update = resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                values, null, null);
        // No row changed, so the panel row is created from only the keys present in this status
        // plus device_id_fkey.
        if (update == 0) {
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixesTable.CONTENT_URI, values);
        }

        scheduleJoinRunner(deviceId, 3000L);

        // Broadcasts only on a change from a recorded false to an alarm: the sequence no alarm,
        // alarm, alarm sends one ACTION_ALARM_RECEIVED, for partition 0. An offline panel or a
        // non-alarm status records false. Partition statuses update the same entry, so a quiet
        // partition status can re-arm the broadcast.
        if ((AlarmType.getFromValue(alarmType) != AlarmType.NO_ALARM || inEntryDelay)
                && PanelUtils.isOnline(deviceId)) {
            Boolean sent = sAlarmMap.get(deviceId);
            if (sent != null && !sent) {
                final Intent intent = new Intent("ACTION_ALARM_RECEIVED");
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("partition", 0);
                intent.putExtra("category", "security");
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
            sAlarmMap.put(deviceId, true);
        } else {
            sAlarmMap.put(deviceId, false);
        }
    }

    /**
     * Keeps only keys starting with "level" and stores each as a boolean in arming_level_enable as
     * JSON text, e.g. {"level1":true,"name":"x"} gives {"level1":true}. Values optBoolean cannot
     * read become false. Only an existing partition row is updated.
     */
    private static void processPartitionArmingLevelEnable(String deviceId, int partitionIndex, JSONObject enableObj) {
        JSONObject enableLevels = new JSONObject();
        Iterator<String> iterator = enableObj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith("level")) {
                try {
                    enableLevels.put(key, enableObj.optBoolean(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("arming_level_enable", enableLevels.toString());
        App.getInstance().getContentResolver().update(HelixPartitionsTable.CONTENT_URI, cv,
                "device_id_fkey = ? AND partition_index = ?",
                new String[]{deviceId, String.valueOf(partitionIndex)});
    }

    /**
     * A "disabled" type removes the partition row. Otherwise name and type are upserted keyed by
     * device and partition_index; an empty name is replaced by the unknown_partition string filled
     * with the 1-based number, so index 0 gives 1.
     */
    private static void processPartitionConfiguration(String deviceId, int index, JSONObject object) {
        ContentResolver resolver = App.getInstance().getContentResolver();

        String type = object.optString("type");
        if ("disabled".equals(type)) {
            resolver.delete(HelixPartitionsTable.CONTENT_URI,
                    "device_id_fkey = ? AND partition_index = ?",
                    new String[]{deviceId, String.valueOf(index)});
            return;
        }

        ContentValues values = new ContentValues();
        String partitionName = object.optString("name");
        if (TextUtils.isEmpty(partitionName)) {
            values.put("name", App.getInstance().getString(R.string.unknown_partition, index + 1));
        } else {
            values.put("name", partitionName);
        }
        values.put("type", type);

        int updated = resolver.update(HelixPartitionsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND partition_index = ?",
                new String[]{deviceId, String.valueOf(index)});
        if (updated == 0) {
            values.put("device_id_fkey", deviceId);
            values.put("partition_index", index);
            resolver.insert(HelixPartitionsTable.CONTENT_URI, values);
        }
    }

    /**
     * Applies a status to one partition row, writing only keys present. A "disabled" type removes
     * the row, and so does a status with no known key, e.g. a value of {}; that also happens when
     * the panelStatus case routes a panel status here for partition 0 and none of its keys
     * overlap. Otherwise the row is upserted, the join notification is scheduled after 1 s and the
     * shared alarm latch is checked with this partition's index.
     */
    private static void processPartitionStatus(String deviceId, int index, JSONObject status) {
        final ContentResolver resolver = App.getInstance().getContentResolver();
        final ContentValues values = new ContentValues();

        if (status.has("type")) {
            String type = status.optString("type");
            if ("disabled".equals(type)) {
                resolver.delete(HelixPartitionsTable.CONTENT_URI,
                        "device_id_fkey = ? AND partition_index = ?",
                        new String[]{deviceId, String.valueOf(index)});
                return;
            }
            values.put("type", type);
        }

        if (status.has("alarmReportAborted")) {
            values.put("alarm_report_aborted", status.optBoolean("alarmReportAborted"));
        }

        if (status.has("alarmReportCanceled")) {
            values.put("alarm_report_canceled", status.optBoolean("alarmReportCanceled"));
        }

        // Read before the has() check so the latch below can use it; it is "" when the key is
        // missing.
        String alarmType = status.optString("alarmType");
        if (status.has("alarmType")) {
            values.put("alarm_type", alarmType);
        }

        if (status.has("alarmTypeMemory")) {
            values.put("alarm_type_memory", status.optString("alarmTypeMemory"));
        }

        if (status.has("alarmZones")) {
            values.put("alarm_zones", status.optBoolean("alarmZones"));
        }

        if (status.has("armedByInstaller")) {
            values.put("armed_by_installer", status.optBoolean("armedByInstaller"));
        }

        if (status.has("armingLevel")) {
            values.put("arming_level", status.optInt("armingLevel"));
        }

        if (status.has("armingLevelEnum")) {
            values.put("arming_level_value", status.optString("armingLevelEnum", "disarm"));
        }

        if (status.has("armingProtest")) {
            values.put("arming_protest", status.optBoolean("armingProtest"));
        }

        if (status.has("armingProtestGeneric")) {
            values.put("arming_protest_generic", status.optBoolean("armingProtestGeneric"));
        }

        if (status.has("armingSilent")) {
            values.put("arming_silent", status.optBoolean("armingSilent"));
        }

        if (status.has("armingWithNoDelay")) {
            values.put("arming_no_delay", status.optBoolean("armingWithNoDelay"));
        }

        if (status.has("bypassedZones")) {
            values.put("bypassed_zones", status.optBoolean("bypassedZones"));
        }

        if (status.has("chimeModeEnabled")) {
            values.put("chime_mode", status.optBoolean("chimeModeEnabled"));
        }

        if (status.has("entryExitDelayTimer")) {
            values.put("entry_exit_delay_timer", status.optInt("entryExitDelayTimer"));
        }

        if (status.has("fireTrouble")) {
            values.put("fire_trouble", status.optBoolean("fireTrouble"));
        }

        if (status.has("forceArmingDisabled")) {
            // Inverted like the quick-arm flag: forceArmingDisabled true stores force_arming
            // false.
            values.put("force_arming", !status.optBoolean("forceArmingDisabled"));
        }

        if (status.has("hardwireTrouble")) {
            values.put("hardwire_trouble", status.optBoolean("hardwireTrouble"));
        }

        if (status.has("inCommunicatorDelay")) {
            values.put("in_comm_delay", status.optBoolean("inCommunicatorDelay"));
        }

        // optBoolean gives false when the key is absent, so such a status does not count as an
        // entry delay.
        boolean inEntryDelay = status.optBoolean("inEntryDelay");
        if (status.has("inEntryDelay")) {
            values.put("in_entry_delay", inEntryDelay);
        }

        if (status.has("inExitDelay")) {
            values.put("in_exit_delay", status.optBoolean("inExitDelay"));
        }

        if (status.has("keyfobTrouble")) {
            values.put("keyfob_trouble", status.optBoolean("keyfobTrouble"));
        }

        if (status.has("keypadsLockedOut")) {
            values.put("keypad_lockout", status.optBoolean("keypadsLockedOut"));
        }

        if (status.has("keystrokeTamper")) {
            values.put("keystroke_tamper", status.optBoolean("keystrokeTamper"));
        }

        if (status.has("lowBatteryZones")) {
            values.put("low_batt_zones", status.optBoolean("lowBatteryZones"));
        }

        if (status.has("openZones")) {
            values.put("open_zones", status.optBoolean("openZones"));
        }

        if (status.has("pinPadTrouble")) {
            values.put("pinpad_trouble", status.optBoolean("pinPadTrouble"));
        }

        if (status.has("quickArmDisabled")) {
            values.put("quick_arm", !status.optBoolean("quickArmDisabled"));
        }

        if (status.has("readyToArm")) {
            values.put("ready_to_arm", status.optBoolean("readyToArm"));
        }

        if (status.has("sirenTroubleCondition")) {
            values.put("siren_trouble", status.optBoolean("sirenTroubleCondition"));
        }

        if (status.has("smokePolarityReversal")) {
            values.put("smoke_polarity_rev", status.optBoolean("smokePolarityReversal"));
        }

        if (status.has("statusVersion")) {
            values.put("status_version", status.optInt("statusVersion"));
        }

        if (status.has("supervisoryZones")) {
            values.put("supervisory_zones", status.optBoolean("supervisoryZones"));
        }

        if (status.has("tamperZones")) {
            values.put("tamper_zones", status.optBoolean("tamperZones"));
        }

        if (status.has("troubleBeepsActive")) {
            values.put("trouble_beeps", status.optBoolean("troubleBeepsActive"));
        }

        if (status.has("troubleZones")) {
            values.put("trouble_zones", status.optBoolean("troubleZones"));
        }

        if (status.has("zoneResetInProgress")) {
            values.put("zone_reset_in_prog", status.optBoolean("zoneResetInProgress"));
        }

        // Checked after all keys and before any write.
        if (values.size() == 0) {
            resolver.delete(HelixPartitionsTable.CONTENT_URI,
                    "device_id_fkey = ? AND partition_index = ?",
                    new String[]{deviceId, String.valueOf(index)});
            return;
        }

        int updated = resolver.update(HelixPartitionsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND partition_index = ?",
                new String[]{deviceId, String.valueOf(index)});
        if (updated == 0) {
            values.put("device_id_fkey", deviceId);
            values.put("partition_index", index);
            resolver.insert(HelixPartitionsTable.CONTENT_URI, values);
        }

        scheduleJoinRunner(deviceId, 1000L);

        // Same latch as in processPanelStatus, keyed by device only, so alarms on different
        // partitions share one entry; the broadcast names this partition.
        if ((AlarmType.getFromValue(alarmType) != AlarmType.NO_ALARM || inEntryDelay)
                && PanelUtils.isOnline(deviceId)) {
            Boolean sent = sAlarmMap.get(deviceId);
            if (sent != null && !sent) {
                final Intent intent = new Intent("ACTION_ALARM_RECEIVED");
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("partition", index);
                intent.putExtra("category", "security");
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
            sAlarmMap.put(deviceId, true);
        } else {
            sAlarmMap.put(deviceId, false);
        }
    }

    /**
     * Upserts one user's permissions for each partition entry in value, keyed by device, partition
     * and user number. A missing entry becomes an empty object, writing every permission as false
     * for partition 0; a missing config writes them false for the entry's own partition. Arming
     * levels 1 to 5 accept the numbered key or a named one: level1 or disarm, level2 or stay,
     * level3 or night, level4 or away, level5 or allOff.
     */
    public static void processPartitionUserConfig(String deviceId,
                                                  int index,
                                                  JSONArray value) {
        ContentResolver resolver = App.getInstance().getContentResolver();

        for (int i = 0; i < value.length(); ++i) {
            JSONObject partitionId = value.optJSONObject(i);
            if (partitionId == null) {
                partitionId = new JSONObject();
            }
            int partId = partitionId.optInt("index");
            // A partition index above 8 is replaced by the entry's position, e.g. index 12 at
            // position 3 becomes partition 3.
            if (partId > 8) {
                partId = i;
            }

            JSONObject config = partitionId.optJSONObject("value");
            if (config == null) {
                config = new JSONObject();
            }

            ContentValues values = new ContentValues();
            values.put("bypass_zones", config.optBoolean("bypassZones"));
            values.put("confirm_alarms", config.optBoolean("confirmAlarms"));
            values.put("control_chimes", config.optBoolean("controlChimeMode"));
            values.put("control_outputs", config.optBoolean("controlOutputs"));
            values.put("arm_level_1", config.optBoolean("level1") || config.optBoolean("disarm"));
            values.put("arm_level_2", config.optBoolean("level2") || config.optBoolean("stay"));
            values.put("arm_level_3", config.optBoolean("level3") || config.optBoolean("night"));
            values.put("arm_level_4", config.optBoolean("level4") || config.optBoolean("away"));
            values.put("arm_level_5", config.optBoolean("level5") || config.optBoolean("allOff"));
            values.put("arm_level_6", config.optBoolean("level6"));
            values.put("arm_level_7", config.optBoolean("level7"));
            values.put("arm_level_8", config.optBoolean("level8"));
            values.put("manage_scenes", config.optBoolean("manageScenes"));
            values.put("manage_users", config.optBoolean("manageUsers"));
            values.put("manage_zwave", config.optBoolean("manageZwaveDevices"));
            values.put("master_user", config.optBoolean("masterUser"));
            values.put("silence_trouble_beeps", config.optBoolean("silenceTroubleBeeps"));
            values.put("system_test", config.optBoolean("systemTest"));
            values.put("view_history", config.optBoolean("viewHistory"));
            values.put("zone_sensor_reset", config.optBoolean("zoneSensorReset"));

            // Provider errors for one partition are swallowed, and the loop goes on with the next
            // entry.
            try {
                int updated = resolver.update(HelixUserConfigurationsTable.CONTENT_URI, values,
                        "device_id_fkey = ? AND partition_index_fkey = ? AND user_number_fkey = ?",
                        new String[]{deviceId, String.valueOf(partId), String.valueOf(index)});
                if (updated == 0) {
                    values.put("device_id_fkey", deviceId);
                    values.put("partition_index_fkey", partId);
                    values.put("user_number_fkey", index);
                    resolver.insert(HelixUserConfigurationsTable.CONTENT_URI, values);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Handles one sendMfd reply. The payload may be a single object, wrapped here into a
     * one-element array, or an array; entries that are not objects or have no name are skipped.
     * Each entry's name selects a case that reads its "value" object or "items" array and hands
     * the parts to the matching process method; unknown names are ignored.
     */
    private static void processSendMfd(final String deviceId,
                                       final JSONObject data) {
        JSONArray payloads = data.optJSONArray("payload");
        if (payloads == null) {
            JSONObject payload = data.optJSONObject("payload");
            if (payload == null) {
                return;
            } else {
                payloads = new JSONArray();
                payloads.put(payload);
            }
        }

        for (int b = 0; b < payloads.length(); ++b) {
            final JSONObject mfdResponse = payloads.optJSONObject(b);
            if (mfdResponse == null) {
                continue;
            }

            final String responseName = mfdResponse.optString("name");
            if (TextUtils.isEmpty(responseName)) {
                continue;
            }

            switch (responseName) {
                // Each item carries a partition index (0 when missing); an item with no value
                // object deletes that partition's row.
                case "partitionStatus": {
                    final JSONArray partStatuses = mfdResponse.optJSONArray("items");
                    if (partStatuses == null || partStatuses.length() == 0) {
                        break;
                    }
                    for (int i = 0; i < partStatuses.length(); ++i) {
                        final JSONObject partitionInfo = partStatuses.optJSONObject(i);
                        if (partitionInfo != null) {
                            int index = partitionInfo.optInt("index");
                            JSONObject partitionStatus = partitionInfo.optJSONObject("value");
                            if (partitionStatus == null) {
                                App.getInstance().getContentResolver().delete(HelixPartitionsTable.CONTENT_URI,
                                        "device_id_fkey = ? AND partition_index = ?",
                                        new String[]{deviceId, String.valueOf(index)});
                            } else {
                                processPartitionStatus(deviceId, index, partitionStatus);
                            }
                        }
                    }
                    break;
                }
                case "expansionSlot3ModuleInfo": {
                    final JSONObject moduleInfo = mfdResponse.optJSONObject("value");
                    if (moduleInfo == null) {
                        break;
                    }
                    processExpModule3Info(deviceId, moduleInfo);
                    break;
                }
                // A missing or empty list leaves the stored names as they were.
                case "armingLevelName":
                    final JSONArray levelNames = mfdResponse.optJSONArray("items");
                    if (levelNames == null || levelNames.length() == 0) {
                        break;
                    }
                    processArmingLevelNames(deviceId, levelNames);
                    break;
                // Both names share one status parser; the flag tells it whether to honour a
                // partitions list.
                case "mobileDeviceStatus":
                case "touchpadStatus":
                    final JSONArray touchpadStatuses = mfdResponse.optJSONArray("items");
                    if (touchpadStatuses == null || mfdResponse.length() == 0) {
                        break;
                    }
                    processMobileDeviceStatus(deviceId, touchpadStatuses, responseName.equals("mobileDeviceStatus"));
                    break;
                case "mobileDeviceVersions":
                case "touchpadVersions":
                    final JSONArray touchpadVersions = mfdResponse.optJSONArray("items");
                    if (touchpadVersions == null || mfdResponse.length() == 0) {
                        break;
                    }
                    processMobileDeviceVersions(deviceId, touchpadVersions);
                    break;
                // Items need both an index and a value object; those without a value are skipped
                // rather than deleted.
                case "mobileDeviceConfig":
                case "touchpadConfiguration":
                    final JSONArray touchpad = mfdResponse.optJSONArray("items");
                    if (touchpad == null) {
                        break;
                    }
                    for (int i = 0; i < touchpad.length(); ++i) {
                        final JSONObject touchpadInfo = touchpad.optJSONObject(i);
                        if (touchpadInfo != null) {
                            long index = touchpadInfo.optLong("index");
                            JSONObject touchpadValue = touchpadInfo.optJSONObject("value");
                            if (touchpadValue != null) {
                                processMobileDeviceConfig(deviceId, index, touchpadValue);
                            }
                        }
                    }
                    break;
                // Empty names are skipped, keeping the stored name; others update every partition
                // row of the index.
                case "mobileDeviceName":
                    final JSONArray touchpadNames = mfdResponse.optJSONArray("items");
                    if (touchpadNames == null) {
                        break;
                    }
                    for (int i = 0; i < touchpadNames.length(); ++i) {
                        final JSONObject touchpadInfo = touchpadNames.optJSONObject(i);
                        if (touchpadInfo != null) {
                            long index = touchpadInfo.optLong("index");
                            String touchpadName = touchpadInfo.optString("value");
                            if (!TextUtils.isEmpty(touchpadName)) {
                                final ContentValues cv = new ContentValues();
                                cv.put("name", touchpadName);
                                App.getInstance().getContentResolver().update(HelixMobileDevicesTable.CONTENT_URI, cv,
                                        "device_id_fkey = ? AND mob_dev_index = ?",
                                        new String[]{deviceId, String.valueOf(index)});
                            }
                        }
                    }
                    break;
                // The whole settings object is stored as JSON text on every partition row of the
                // index.
                case "mobileDeviceSettings":
                case "mobileDeviceSettingsEx":
                    final JSONArray touchpadSettings = mfdResponse.optJSONArray("items");
                    if (touchpadSettings == null) {
                        break;
                    }
                    for (int i = 0; i < touchpadSettings.length(); ++i) {
                        final JSONObject touchpadInfo = touchpadSettings.optJSONObject(i);
                        if (touchpadInfo != null) {
                            long index = touchpadInfo.optLong("index");
                            JSONObject touchpadValue = touchpadInfo.optJSONObject("value");
                            if (touchpadValue != null) {
                                final ContentValues cv = new ContentValues();
                                cv.put("settings", touchpadValue.toString());
                                App.getInstance().getContentResolver().update(
                                        HelixMobileDevicesTable.CONTENT_URI, cv,
                                        "device_id_fkey = ? AND mob_dev_index = ?",
                                        new String[]{deviceId, String.valueOf(index)});
                            }
                        }
                    }
                    break;
                // Items without a value object are skipped; a zone status never deletes rows.
                case "zoneStatus":
                    final JSONArray zoneStatuses = mfdResponse.optJSONArray("items");
                    if (zoneStatuses == null) {
                        break;
                    }
                    for (int i = 0; i < zoneStatuses.length(); ++i) {
                        final JSONObject zoneInfo = zoneStatuses.optJSONObject(i);
                        if (zoneInfo != null) {
                            long index = zoneInfo.optLong("index");
                            JSONObject zoneValue = zoneInfo.optJSONObject("value");
                            if (zoneValue != null) {
                                processZoneStatus(deviceId, index, zoneValue);
                            }
                        }
                    }
                    break;
                case "zoneOptions":
                    final JSONArray zoneOptions = mfdResponse.optJSONArray("items");
                    if (zoneOptions == null) {
                        break;
                    }
                    for (int i = 0; i < zoneOptions.length(); ++i) {
                        final JSONObject zoneInfo = zoneOptions.optJSONObject(i);
                        if (zoneInfo != null) {
                            long index = zoneInfo.optLong("index");
                            JSONObject zoneValue = zoneInfo.optJSONObject("value");
                            if (zoneValue != null) {
                                processZoneOptions(deviceId, index, zoneValue);
                            }
                        }
                    }
                    break;
                // An item without a value clears that zone index on every partition and drops its
                // tags.
                case "zoneConfiguration":
                case "partitionZoneConfiguration":
                    final JSONArray zones = mfdResponse.optJSONArray("items");
                    if (zones == null) {
                        break;
                    }
                    for (int i = 0; i < zones.length(); ++i) {
                        final JSONObject zoneInfo = zones.optJSONObject(i);
                        if (zoneInfo != null) {
                            long index = zoneInfo.optLong("index");
                            JSONObject zoneConfiguration = zoneInfo.optJSONObject("value");
                            if (zoneConfiguration == null) {
                                App.getInstance().getContentResolver().delete(
                                        HelixZonesTable.CONTENT_URI,
                                        "device_id_fkey = ? AND zone_index = ?",
                                        new String[]{deviceId, String.valueOf(index)}
                                );
                                TagHandler.getInstance().handleItemRemoved(deviceId, TaggedItemType.ZONE, index);
                            } else {
                                processZoneConfiguration(deviceId, index, zoneConfiguration);
                            }
                        }
                    }
                    break;
                case "zoneId":
                    final JSONArray zoneIds = mfdResponse.optJSONArray("items");
                    if (zoneIds == null) {
                        break;
                    }
                    for (int i = 0; i < zoneIds.length(); ++i) {
                        final JSONObject zoneInfo = zoneIds.optJSONObject(i);
                        if (zoneInfo != null) {
                            long index = zoneInfo.optLong("index");
                            JSONObject zoneConfiguration = zoneInfo.optJSONObject("value");
                            processZoneIds(deviceId, index, zoneConfiguration);
                        }
                    }
                    break;
                // Names are trimmed here; an empty result gets the default name in
                // processZoneName.
                case "zoneName":
                    final JSONArray zoneNames = mfdResponse.optJSONArray("items");
                    if (zoneNames == null) {
                        break;
                    }
                    for (int i = 0; i < zoneNames.length(); ++i) {
                        final JSONObject zoneInfo = zoneNames.optJSONObject(i);
                        if (zoneInfo != null) {
                            long index = zoneInfo.optLong("index");
                            String zoneName = zoneInfo.optString("value").trim();
                            processZoneName(deviceId, index, zoneName);
                        }
                    }
                    break;
                // An empty display name is stored as NULL; users without a row are not created
                // here.
                case "userDisplayName":
                case "userDisplayNameEx":
                    final JSONArray displayNames = mfdResponse.optJSONArray("items");
                    if (displayNames == null) {
                        break;
                    }
                    for (int i = 0; i < displayNames.length(); ++i) {
                        final JSONObject userInfo = displayNames.optJSONObject(i);
                        if (userInfo != null) {
                            int index = userInfo.optInt("index");
                            String displayName = userInfo.optString("value");
                            final ContentValues cv = new ContentValues();
                            if (TextUtils.isEmpty(displayName)) {
                                cv.putNull("display_name");
                            } else {
                                cv.put("display_name", displayName);
                            }
                            App.getInstance().getContentResolver().update(HelixUsersTable.CONTENT_URI, cv,
                                    "device_id_fkey = ? AND user_number = ?",
                                    new String[]{deviceId, String.valueOf(index)});
                        }
                    }
                    break;
                // A missing or empty list removes every user of this panel. Otherwise users are
                // marked not updated, each reported user that has partitions is set back to
                // updated in processUserConfigurationGlobal, and the delete after the loop removes
                // the rest, including users reported with no partitions.
                case "userConfigurationGlobal":
                    final ContentResolver resolver = App.getInstance().getContentResolver();
                    final JSONArray userConfigs = mfdResponse.optJSONArray("items");
                    if (userConfigs == null || userConfigs.length() == 0) {
                        resolver.delete(HelixUsersTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
                        break;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("updated", false);
                    resolver.update(HelixUsersTable.CONTENT_URI, cv, "device_id_fkey = ?", new String[]{deviceId});
                    for (int i = 0; i < userConfigs.length(); ++i) {
                        JSONObject user = userConfigs.optJSONObject(i);
                        if (user == null) {
                            continue;
                        }

                        long index = user.optInt("index");
                        JSONObject value = user.optJSONObject("value");
                        if (value == null) {
                            continue;
                        }

                        processUserConfigurationGlobal(deviceId, index, value);
                    }
                    // Remove users that were not reported
                    resolver.delete(HelixUsersTable.CONTENT_URI,
                            "device_id_fkey = ? AND updated = 0", new String[]{deviceId});
                    break;
                // Only items with a value object are applied, and PINs go to existing users only.
                case "userPin": {
                    final JSONArray userPins = mfdResponse.optJSONArray("items");
                    if (userPins == null) {
                        break;
                    }
                    for (int i = 0; i < userPins.length(); ++i) {
                        final JSONObject userInfo = userPins.optJSONObject(i);
                        if (userInfo != null) {
                            long index = userInfo.optLong("index");
                            JSONObject userConfiguration = userInfo.optJSONObject("value");
                            if (userConfiguration != null) {
                                processUserPin(deviceId, index, userConfiguration);
                            }
                        }
                    }
                    break;
                }
                // Each item is one user: its index is the user number and its own items array
                // lists that user's per-partition settings.
                case "partitionUserConfiguration": {
                    final JSONArray partUserConfigs = mfdResponse.optJSONArray("items");
                    if (partUserConfigs == null || partUserConfigs.length() == 0) {
                        break;
                    }

                    for (int i = 0; i < partUserConfigs.length(); ++i) {
                        JSONObject user = partUserConfigs.optJSONObject(i);
                        if (user == null) {
                            continue;
                        }
                        JSONArray value = user.optJSONArray("items");
                        if (value == null) {
                            continue;
                        }

                        processPartitionUserConfig(deviceId, user.optInt("index"), value);
                    }
                    break;
                }
                // A missing or empty list removes every user-partition link of this panel; an item
                // without a value list removes that user's links in
                // processUserPartitionAssignment.
                case "userPartitionAssignment": {
                    final JSONArray userParts = mfdResponse.optJSONArray("items");
                    if (userParts == null || userParts.length() == 0) {
                        App.getInstance().getContentResolver().delete(
                                HelixUserPartitionsTable.CONTENT_URI,
                                "device_id_fkey = ?",
                                new String[]{deviceId});
                        break;
                    }
                    for (int i = 0; i < userParts.length(); ++i) {
                        final JSONObject userInfo = userParts.optJSONObject(i);
                        if (userInfo != null) {
                            int index = userInfo.optInt("index");
                            JSONArray assignedPartitions = userInfo.optJSONArray("value");
                            processUserPartitionAssignment(deviceId, index, assignedPartitions);
                        }
                    }
                    break;
                }
                // A missing value is stored as 5.
                case "panelLedBrightness":
                    final int ledLevel = mfdResponse.optInt("value", 5);
                    final ContentValues ledCv = new ContentValues();
                    ledCv.put("led_level", ledLevel);
                    App.getInstance().getContentResolver().update(
                            Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), ledCv, null, null);
                    break;
                // Empty names are stored as NULL. This case, like minimumPinSize and gatewayId,
                // updates through the table URI with a device_id_fkey selection instead of the
                // per-device URI.
                case "panelName":
                    final String panelName = mfdResponse.optString("value");
                    final ContentValues nameCv = new ContentValues();
                    if (TextUtils.isEmpty(panelName)) {
                        nameCv.putNull("panel_name");
                    } else {
                        nameCv.put("panel_name", panelName);
                    }
                    App.getInstance().getContentResolver().update(
                            HelixesTable.CONTENT_URI, nameCv,
                            "device_id_fkey = ?",
                            new String[]{deviceId});
                    break;
                // A missing value is stored as 60; entryDelay below falls back to 30 the same way.
                case "exitDelay":
                    final int exitDelay = mfdResponse.optInt("value", 60);
                    final ContentValues exitCv = new ContentValues();
                    exitCv.put("exit_delay", exitDelay);
                    App.getInstance().getContentResolver().update(
                            Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), exitCv, null, null);
                    break;
                case "entryDelay":
                    final int entryDelay = mfdResponse.optInt("value", 30);
                    final ContentValues entryCv = new ContentValues();
                    entryCv.put("entry_delay", entryDelay);
                    App.getInstance().getContentResolver().update(
                            Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), entryCv, null, null);
                    break;
                // Four names share one loop; a name containing "Siren" goes to the siren writer,
                // so partitionWirelessSirenConfig is stored as a siren and wirelessPinpadConfig as
                // a pinpad.
                case "wirelessPinpadConfig":
                case "partitionWirelessPinpadConfig":
                case "wirelessSirenConfig":
                case "partitionWirelessSirenConfig":
                    final JSONArray wirelessPinpadConfigs = mfdResponse.optJSONArray("items");
                    if (wirelessPinpadConfigs == null) {
                        break;
                    }
                    for (int i = 0; i < wirelessPinpadConfigs.length(); ++i) {
                        final JSONObject pinpadConfig = wirelessPinpadConfigs.optJSONObject(i);
                        if (pinpadConfig != null) {
                            long pinpadIndex = pinpadConfig.optLong("index");
                            JSONObject pinpad = pinpadConfig.optJSONObject("value");
                            if (pinpad != null && responseName.contains("Siren")) {
                                processWirelessSirenConfig(deviceId, pinpadIndex, pinpad);
                            } else if (pinpad != null) {
                                processWirelessPinpadConfig(deviceId, pinpadIndex, pinpad);
                            }
                        }
                    }
                    break;
                case "wirelessPinpadStatus":
                case "partitionWirelessPinpadStatus":
                    final JSONArray pinpadStatusList = mfdResponse.optJSONArray("items");
                    if (pinpadStatusList == null || mfdResponse.length() == 0) {
                        break;
                    }
                    processWirelessPinpadStatus(deviceId, pinpadStatusList);
                    break;
                case "wirelessSirenStatus":
                case "partitionWirelessSirenStatus":
                    final JSONArray sirenStatusList = mfdResponse.optJSONArray("items");
                    if (sirenStatusList == null || mfdResponse.length() == 0) {
                        break;
                    }
                    processWirelessSirenStatus(deviceId, sirenStatusList);
                    break;
                // A missing or empty list skips the update, so rf_translator_installed keeps its
                // value.
                case "busModuleConfiguration":
                    final JSONArray moduleList = mfdResponse.optJSONArray("items");
                    if (moduleList == null || moduleList.length() == 0) {
                        break;
                    }
                    processBusModuleConfig(deviceId, moduleList);
                    break;
                // Items without a value object are skipped; an id of 0 inside a value clears the
                // slot.
                case "fobId":
                    final JSONArray keyfobIds = mfdResponse.optJSONArray("items");
                    if (keyfobIds == null) {
                        break;
                    }
                    for (int i = 0; i < keyfobIds.length(); ++i) {
                        final JSONObject fobId = keyfobIds.optJSONObject(i);
                        if (fobId != null) {
                            long index = fobId.optLong("index");
                            JSONObject fob = fobId.optJSONObject("value");
                            if (fob != null) {
                                processKeyFobIds(deviceId, index, fob);
                            }
                        }
                    }
                    break;
                case "fobPartitionAssignment":
                    final JSONArray keyfobPartitions = mfdResponse.optJSONArray("items");
                    if (keyfobPartitions == null || mfdResponse.length() == 0) {
                        return;
                    }
                    processKeyfobPartitionAssignment(deviceId, keyfobPartitions);
                    break;
                case "keyfobStatus":
                    final JSONArray keyfobStatusList = mfdResponse.optJSONArray("items");
                    if (keyfobStatusList == null || mfdResponse.length() == 0) {
                        return;
                    }
                    processKeyfobStatus(deviceId, keyfobStatusList);
                    break;
                // Lists scene slots only. Any pending cleanup is cancelled, then each listed slot
                // is requested on its own as a one-slot range, so slots 0 and 4 give requests 0..0
                // and 4..4.
                case "localScenes":
                    final JSONArray scenes = mfdResponse.optJSONArray("items");
                    if (scenes == null) {
                        break;
                    }

                    cancelSceneCleanup(deviceId);

                    for (int i = 0; i < scenes.length(); ++i) {
                        final JSONObject sceneInfo = scenes.optJSONObject(i);
                        if (sceneInfo != null) {
                            final int index = sceneInfo.optInt("index");
                            HelixRequest.requestLocalScenes(deviceId, index, index);
                        }
                    }
                    break;
                // Each reply upserts its scenes and re-arms the cleanup 2 s out, cancelling the
                // previous one, so with replies arriving less than 2 s apart the sweep and the
                // ACTION_SCENE_LOADING_COMPLETE broadcast happen once, 2 s after the last reply
                // for this device.
                case "localScenesId":
                    final JSONArray scenesId = mfdResponse.optJSONArray("items");
                    if (scenesId == null) {
                        break;
                    }

                    cancelSceneCleanup(deviceId);

                    for (int i = 0; i < scenesId.length(); ++i) {
                        final JSONObject sceneInfo = scenesId.optJSONObject(i);
                        if (sceneInfo != null) {
                            final int index = sceneInfo.optInt("index");
                            JSONObject sceneConfig = sceneInfo.optJSONObject("value");
                            if (sceneConfig != null) {
                                processLocalScenes(deviceId, index, sceneConfig);
                            }
                        }
                    }

                    cancelSceneCleanup(deviceId);
                    // The lambda captures this reply's deviceId and deletes that panel's scenes
                    // still at updated = 0, that is, not seen by processLocalScenes since the
                    // marks were last reset.
                    sSceneRunner = () -> {
                        App.getInstance().getContentResolver().delete(
                                Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"),
                                "device_id_fkey = ? AND updated = 0",
                                new String[]{deviceId});
                        Intent intent = new Intent("ACTION_SCENE_LOADING_COMPLETE");
                        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                        sSceneRunner = null;
                    };
                    // Stored per device so a later reply for the same device can cancel it through
                    // cancelSceneCleanup without touching other devices' cleanups.
                    sSceneFutures.put(deviceId, App.sScheduledExecutor.schedule(sSceneRunner, 2000, TimeUnit.MILLISECONDS));
                    break;
                case "localSceneActions":
                    final JSONArray sceneActions = mfdResponse.optJSONArray("items");
                    if (sceneActions == null) {
                        break;
                    }
                    for (int i = 0; i < sceneActions.length(); ++i) {
                        final JSONObject actionInfo = sceneActions.optJSONObject(i);
                        if (actionInfo != null) {
                            final int index = actionInfo.optInt("index");
                            JSONObject actionConfig = actionInfo.optJSONObject("value");
                            if (actionConfig != null) {
                                processLocalSceneActions(deviceId, index, actionConfig);
                            }
                        }
                    }
                    break;
                case "localSceneTriggers":
                    final JSONArray sceneTriggers = mfdResponse.optJSONArray("items");
                    if (sceneTriggers == null) {
                        break;
                    }
                    for (int i = 0; i < sceneTriggers.length(); ++i) {
                        final JSONObject triggerInfo = sceneTriggers.optJSONObject(i);
                        if (triggerInfo != null) {
                            final int index = triggerInfo.optInt("index");
                            JSONObject triggerConfig = triggerInfo.optJSONObject("value");
                            if (triggerConfig != null) {
                                processLocalSceneTriggers(deviceId, index, triggerConfig);
                            }
                        }
                    }
                    break;
                // Runs processHighestUsedIndexes on this thread, including all of its sleeps.
                case "highestUsedIndexes":
                    final JSONObject indexes = mfdResponse.optJSONObject("value");
                    if (indexes == null) {
                        break;
                    }
                    processHighestUsedIndexes(deviceId, indexes);
                    break;
                // systemStatus updates the panel row only; the panelStatus case further down also
                // applies the same object to partition 0.
                case "systemStatus":
                    final JSONObject status = mfdResponse.optJSONObject("value");
                    if (status == null) {
                        break;
                    }
                    processPanelStatus(deviceId, status);
                    break;
                // An empty list changes nothing, and partitions missing from the list are not
                // removed here.
                case "partitionConfiguration":
                    final JSONArray partConfigs = mfdResponse.optJSONArray("items");
                    if (partConfigs == null || partConfigs.length() == 0) {
                        break;
                    }

                    for (int i = 0; i < partConfigs.length(); ++i) {
                        final JSONObject partitionConfig = partConfigs.optJSONObject(i);
                        if (partitionConfig != null) {
                            final int index = partitionConfig.optInt("index");
                            final JSONObject config = partitionConfig.optJSONObject("value");
                            if (config != null) {
                                processPartitionConfiguration(deviceId, index, config);
                            }
                        }
                    }
                    break;
                // Only confirm_alarm is written, and only on existing partition rows.
                case "partitionPanelOptions":
                    final JSONArray partPanelOptions = mfdResponse.optJSONArray("items");
                    if (partPanelOptions == null || partPanelOptions.length() == 0) {
                        break;
                    }

                    final ContentResolver panelResolver = App.getInstance().getContentResolver();
                    for (int i = 0; i < partPanelOptions.length(); ++i) {
                        final JSONObject partitionConfig = partPanelOptions.optJSONObject(i);
                        if (partitionConfig != null) {
                            long index = partitionConfig.optLong("index");
                            JSONObject config = partitionConfig.optJSONObject("value");
                            if (config != null) {
                                final ContentValues values = new ContentValues();
                                values.put("confirm_alarm", config.optBoolean("confirmAlarm"));
                                panelResolver.update(HelixPartitionsTable.CONTENT_URI, values,
                                        "device_id_fkey = ? AND partition_index = ?",
                                        new String[]{deviceId, String.valueOf(index)});
                            }
                        }
                    }
                    break;
                // Names are trimmed and written even when empty; only existing partition rows
                // change.
                case "partitionName":
                    final JSONArray partNames = mfdResponse.optJSONArray("items");
                    if (partNames == null || partNames.length() == 0) {
                        break;
                    }

                    final ContentResolver partNameResolver = App.getInstance().getContentResolver();
                    for (int i = 0; i < partNames.length(); ++i) {
                        final JSONObject partitionName = partNames.optJSONObject(i);
                        if (partitionName != null) {
                            long index = partitionName.optLong("index");
                            String name = partitionName.optString("value").trim();
                            final ContentValues values = new ContentValues();
                            values.put("name", name);
                            partNameResolver.update(HelixPartitionsTable.CONTENT_URI, values,
                                    "device_id_fkey = ? AND partition_index = ?",
                                    new String[]{deviceId, String.valueOf(index)});
                        }
                    }
                    break;
                // Each item's index is the partition index; items without a value object are
                // skipped.
                case "partitionArmingLevelEnable": {
                    final JSONArray armingLevelPartitions = mfdResponse.optJSONArray("items");
                    if (armingLevelPartitions == null || armingLevelPartitions.length() == 0) {
                        break;
                    }
                    App.getInstance().getContentResolver();
                    for (int i = 0; i < armingLevelPartitions.length(); ++i) {
                        final JSONObject armingLevelInfo = armingLevelPartitions.optJSONObject(i);
                        if (armingLevelInfo == null) {
                            continue;
                        }

                        int index = armingLevelInfo.optInt("index");
                        JSONObject value = armingLevelInfo.optJSONObject("value");
                        if (value == null) {
                            continue;
                        }

                        processPartitionArmingLevelEnable(deviceId, index, value);
                    }
                    break;
                }
                // A missing list skips the update, while an empty array still overwrites the
                // column with "{}".
                case "armingOptionsSupportedByArmingLevel":
                    final JSONArray armingLevels = mfdResponse.optJSONArray("items");
                    if (armingLevels == null) {
                        break;
                    }
                    processArmingLevelOptionsByLevel(deviceId, armingLevels);
                    break;
                // A missing value is stored as "{}" so the column holds a JSON object either way.
                case "panelAudioVolumes":
                    JSONObject audioLevels = mfdResponse.optJSONObject("value");
                    if (audioLevels == null) {
                        audioLevels = new JSONObject();
                    }

                    final ContentValues audioValues = new ContentValues();
                    audioValues.put("audio_volumes", audioLevels.toString());
                    App.getInstance().getContentResolver().update(
                            Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), audioValues, null, null);
                    break;
                // Empty values are skipped. A value made only of whitespace gets a default name
                // sent back to the panel through setDefaultZwaveNodeName; others are trimmed and
                // stored through the no_notice path, and one change notification for the whole
                // Z-Wave table follows the loop.
                case "zwaveDeviceNames":
                    final JSONArray zwaveDeviceNames = mfdResponse.optJSONArray("items");
                    if (zwaveDeviceNames == null) {
                        break;
                    }
                    final ContentResolver zwaveResolver = App.getInstance().getContentResolver();
                    for (int i = 0; i < zwaveDeviceNames.length(); ++i) {
                        final JSONObject zwave = zwaveDeviceNames.optJSONObject(i);
                        if (zwave != null) {
                            int index = zwave.optInt("index");
                            String friendlyName = zwave.optString("value");
                            if (!TextUtils.isEmpty(friendlyName)) {
                                friendlyName = friendlyName.trim();
                                if (TextUtils.isEmpty(friendlyName)) {
                                    setDefaultZwaveNodeName(deviceId, index);
                                } else {
                                    final ContentValues values = new ContentValues();
                                    values.put("friendly_name", friendlyName);
                                    zwaveResolver.update(Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, "no_notice"),
                                            values,
                                            "device_id_fkey = ? AND _id = ?",
                                            new String[]{deviceId, String.valueOf(index)});
                                }
                            }
                        }
                    }

                    zwaveResolver.notifyChange(ZWaveDevicesTable.CONTENT_URI, null);
                    break;
                case "panelDefinition":
                    final JSONObject panelDefinition = mfdResponse.optJSONObject("value");
                    if (panelDefinition == null) {
                        break;
                    }
                    processPanelDefinition(deviceId, panelDefinition);
                    break;
                // The stored minimum never drops below 4: a missing value or 0 stores 4, while 6
                // stores 6.
                case "minimumPinSize":
                    int codeLength = Math.max(4, mfdResponse.optInt("value"));
                    final ContentValues codeCv = new ContentValues();
                    codeCv.put("min_code_length", codeLength);
                    App.getInstance().getContentResolver().update(
                            HelixesTable.CONTENT_URI, codeCv,
                            "device_id_fkey = ?",
                            new String[]{deviceId});
                    break;
                case "gatewayVersions":
                    final JSONObject versions = mfdResponse.optJSONObject("value");
                    if (versions == null) {
                        break;
                    }
                    processGatewayVersions(deviceId, versions);
                    break;
                // Only a six-element array is used. Elements are joined with colons as upper-case
                // hex, e.g. [0, 17, 34, 51, 68, 85] gives "00:11:22:33:44:55"; a non-numeric
                // element makes getInt throw and nothing is written.
                case "gatewayId":
                    final JSONObject gateway = mfdResponse.optJSONObject("value");
                    if (gateway == null) {
                        break;
                    }
                    final JSONArray macAddress = gateway.optJSONArray("mac");
                    if (macAddress == null || macAddress.length() != 6) {
                        break;
                    }
                    final StringBuilder sb = new StringBuilder();
                    try {
                        for (int i = 0; i < macAddress.length(); ++i) {
                            if (sb.length() > 0) {
                                sb.append(":");
                            }
                            sb.append(String.format("%02X", macAddress.getInt(i)));
                        }
                        ContentValues values = new ContentValues();
                        values.put("mac_address", sb.toString());
                        App.getInstance().getContentResolver().update(
                                HelixesTable.CONTENT_URI, values,
                                "device_id_fkey = ?",
                                new String[]{deviceId});
                    } catch (Exception e) {
                        // ignore
                    }
                    break;
                // Daylight saving counts as on only when daylightSavingEna is exactly 1; the
                // offset is stored as reported, 0 when missing.
                case "timeOptions":
                    final JSONObject timeOptions = mfdResponse.optJSONObject("value");
                    if (timeOptions == null) {
                        break;
                    }
                    final int timezoneOffset = timeOptions.optInt("timeZoneOffsetFromGmt");
                    boolean dstEnabled = timeOptions.optInt("daylightSavingEna") == 1;

                    final ContentValues values = new ContentValues();
                    values.put("timezone_offset", timezoneOffset);
                    values.put("daylight_savings", dstEnabled);
                    App.getInstance().getContentResolver().update(
                            Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null);
                    break;
                // The key codes are joined, quotes and "null" are stripped, and the result goes
                // through EncryptionManager.encrypt. String codes ["1","2","3","4"] join to
                // "\"1\"\"2\"\"3\"\"4\"" and strip to "1234"; numeric [1,2,3,4] join straight to
                // "1234". A result left empty stores NULL, while a missing or empty array leaves
                // the column untouched.
                case "duressPin":
                    final JSONObject duress = mfdResponse.optJSONObject("value");
                    if (duress == null) {
                        break;
                    }
                    final JSONArray duressPin = duress.optJSONArray("keypadKeyCodes");
                    if (duressPin == null || duressPin.length() == 0) {
                        break;
                    }

                    final ContentValues duressCv = new ContentValues();
                    try {
                        String pinString = duressPin.join("").replace("\"", "").replace("null", "");
                        if (TextUtils.isEmpty(pinString)) {
                            duressCv.putNull("duress_pin");
                        } else {
                            duressCv.put("duress_pin", EncryptionManager.encrypt(pinString));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        duressCv.putNull("duress_pin");
                    }
                    App.getInstance().getContentResolver().update(
                            Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                            duressCv, null, null);
                    break;
                case "locationCoordinates":
                    final JSONObject location = mfdResponse.optJSONObject("value");
                    if (location == null) {
                        break;
                    }
                    processLocationInfo(deviceId, location);
                    break;
                // Reasons are passed on only when present and non-empty.
                case "protestReasons":
                    final JSONObject protestReasons = mfdResponse.optJSONObject("value");
                    if (protestReasons == null) {
                        break;
                    }
                    final JSONArray reasonsArray = protestReasons.optJSONArray("reasons");
                    if (reasonsArray == null || reasonsArray.length() == 0) {
                        break;
                    }

                    processProtestReasons(deviceId, reasonsArray);
                    break;
                // The same object updates the panel row and partition 0; processPartitionStatus
                // deletes partition 0 when none of its keys appear.
                case "panelStatus":
                    final JSONObject panelStatus = mfdResponse.optJSONObject("value");
                    if (panelStatus == null) {
                        break;
                    }

                    processPanelStatus(deviceId, panelStatus);
                    processPartitionStatus(deviceId, 0, panelStatus);
                    break;
                // The flag is true for the first credential set.
                case "wifiCreds1":
                case "wifiCreds2":
                    final JSONObject wifi = mfdResponse.optJSONObject("value");
                    if (wifi == null) {
                        break;
                    }

                    processWifiCreds(deviceId, wifi, responseName.equals("wifiCreds1"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores one user's PIN, passed through EncryptionManager.encrypt, on an existing user row
     * only. The key codes are joined and stripped of "null" and quotes, e.g. ["1","2","3","4"]
     * gives "1234". A missing or empty array, or a failure while joining or encrypting, stores
     * NULL.
     */
    private static void processUserPin(String deviceId, long userNumber, JSONObject value) {
        final ContentValues values = new ContentValues();
        JSONArray pinArray = value.optJSONArray("keypadKeyCodes");
        if (pinArray == null || pinArray.length() == 0) {
            values.putNull("user_pin");
        } else {
            try {
                String pinString = pinArray.join("").replace("null", "").replace("\"", "");
                values.put("user_pin", EncryptionManager.encrypt(pinString));
            } catch (Exception e) {
                e.printStackTrace();
                values.putNull("user_pin");
            }
        }

        App.getInstance().getContentResolver().update(HelixUsersTable.CONTENT_URI, values,
                "device_id_fkey = ? AND user_number = ?",
                new String[]{deviceId, String.valueOf(userNumber)});
    }

    /**
     * Upserts one user from userConfigurationGlobal. A user with no partitions only loses its
     * partition links. Its row is not marked updated, so the sweep in the caller deletes it. On
     * insert the _id is the service's id of the panel user, deviceId:userNumber.
     */
    private static void processUserConfigurationGlobal(String deviceId,
                                                       long index,
                                                       JSONObject value) {
        final ContentResolver resolver = App.getInstance().getContentResolver();
        final JSONArray partitions = value.optJSONArray("partitions");
        final ContentValues values = new ContentValues();
        if (partitions == null || partitions.length() == 0) {
            resolver.delete(HelixUserPartitionsTable.CONTENT_URI,
                    "device_id_fkey = ? AND user_number_fkey = ?",
                    new String[]{deviceId, String.valueOf(index)});
        } else {
            values.put("display_name", value.optString("displayName"));
            // Converts the 1-based fob number to the 0-based fob index, so a missing number stores
            // -1.
            values.put("fob_index_fkey", value.optInt("userFobNumber") - 1);
            values.put("version", value.optInt("version"));

            JSONArray pinArray = value.optJSONArray("userPin");
            if (pinArray == null || pinArray.length() == 0) {
                values.putNull("user_pin");
                // Links are cleared here; the loop further down inserts them again for the
                // partitions flagged true.
                resolver.delete(HelixUserPartitionsTable.CONTENT_URI,
                        "device_id_fkey = ? AND user_number_fkey = ?",
                        new String[]{deviceId, String.valueOf(index)});
            } else {
                try {
                    // Same join and strip as in processUserPin; a result that is empty after
                    // stripping stores NULL instead of an encrypted empty string.
                    String pinString = pinArray.join("").replace("null", "").replace("\"", "");
                    if (TextUtils.isEmpty(pinString)) {
                        values.putNull("user_pin");
                    } else {
                        values.put("user_pin", EncryptionManager.encrypt(pinString));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    values.putNull("user_pin");
                }
            }

            // Marks the user as reported for the sweep in the userConfigurationGlobal case.
            values.put("updated", true);

            int updated = resolver.update(HelixUsersTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND user_number = ?",
                    new String[]{deviceId, String.valueOf(index)});
            if (updated == 0) {
                values.put("_id", deviceId + ":" + index);
                values.put("api_user_id", "");
                values.put("device_id_fkey", deviceId);
                values.put("user_number", index);

                resolver.insert(HelixUsersTable.CONTENT_URI, values);
            }

            // Partition count from the panel row, never less than 1, so a stored 0 gives 1.
            int numPartitions = 1;
            Cursor cursor = resolver.query(HelixesTable.CONTENT_URI,
                    new String[]{"highest_index_partition"},
                    "device_id_fkey = ?",
                    new String[]{deviceId},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    numPartitions = Math.max(numPartitions, cursor.getInt(
                            cursor.getColumnIndexOrThrow("highest_index_partition")));
                }
                cursor.close();
            }

            // NOTE: Must match the 0-based partition index
            resolver.delete(HelixUserPartitionsTable.CONTENT_URI,
                    "device_id_fkey = ? AND partition_index_fkey > ?",
                    new String[]{deviceId, String.valueOf(numPartitions - 1)});

            // Bounded by the partition count, the list length and 8: with 4 partitions and a list
            // of 2, only partitions 0 and 1 are handled and links for 2 and 3 are not touched by
            // this loop.
            for (int i = 0; i < numPartitions && i < partitions.length() && i < 8; ++i) {
                if (partitions.optBoolean(i, false)) {
                    // values is reused; the user row was already written above, so clearing it
                    // loses nothing.
                    values.clear();
                    values.put("device_id_fkey", deviceId);
                    values.put("partition_index_fkey", i);
                    values.put("user_number_fkey", index);
                    resolver.insert(HelixUserPartitionsTable.CONTENT_URI, values);
                } else {
                    resolver.delete(HelixUserPartitionsTable.CONTENT_URI,
                            "device_id_fkey = ? AND partition_index_fkey = ? AND user_number_fkey = ?",
                            new String[]{deviceId, String.valueOf(i), String.valueOf(index)});
                }
            }
        }
    }

    /**
     * Same partition handling as processUserConfigurationGlobal, for one user: a missing or empty
     * list removes all of that user's links; otherwise links above the panel's partition count are
     * removed for all users, and each position below the count, the list length and 8 is inserted
     * or deleted by its flag.
     */
    private static void processUserPartitionAssignment(String deviceId,
                                                       int userNumber,
                                                       JSONArray assignedPartitions) {
        ContentResolver resolver = App.getInstance().getContentResolver();

        if (assignedPartitions == null || assignedPartitions.length() == 0) {
            resolver.delete(HelixUserPartitionsTable.CONTENT_URI,
                    "device_id_fkey = ? AND user_number_fkey = ?",
                    new String[]{deviceId, String.valueOf(userNumber)});
        } else {
            int numPartitions = 1;
            Cursor cursor = resolver.query(HelixesTable.CONTENT_URI,
                    new String[]{"highest_index_partition"},
                    "device_id_fkey =?",
                    new String[]{deviceId},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    numPartitions = Math.max(numPartitions, cursor.getInt(
                            cursor.getColumnIndexOrThrow("highest_index_partition")));
                }
                cursor.close();
            }

            // NOTE: Must match the 0-based partition index
            resolver.delete(HelixUserPartitionsTable.CONTENT_URI,
                    "device_id_fkey = ? AND partition_index_fkey > ?",
                    new String[]{deviceId, String.valueOf(numPartitions - 1)});
            for (int i = 0; i < numPartitions && i < assignedPartitions.length() && i < 8; ++i) {
                if (assignedPartitions.optBoolean(i, false)) {
                    final ContentValues values = new ContentValues();
                    values.put("device_id_fkey", deviceId);
                    values.put("partition_index_fkey", i);
                    values.put("user_number_fkey", userNumber);
                    resolver.insert(HelixUserPartitionsTable.CONTENT_URI, values);
                } else {
                    resolver.delete(HelixUserPartitionsTable.CONTENT_URI,
                            "device_id_fkey = ? AND partition_index_fkey = ? AND user_number_fkey = ?",
                            new String[]{deviceId, String.valueOf(i), String.valueOf(userNumber)});
                }
            }
        }
    }

    /**
     * Mirrors the virtual keypad onto the device row: ten LED flags, with led_trouble taken from
     * "status", and the display text split into two lines. Example: "READY TO ARM\r\nZONE 1 OPEN"
     * stores top "READY TO ARM" and bottom "ZONE 1 OPEN"; a single line leaves bottom NULL and
     * lines after the second are dropped. Empty or whitespace-only text stores NULL in both.
     */
    private static void processVirtualKeypadOutput(String deviceId, JSONObject payload) {
        ContentValues cv = new ContentValues();
        cv.put("led_ready", payload.optBoolean("ready"));
        cv.put("led_armed", payload.optBoolean("armed"));
        cv.put("led_power", payload.optBoolean("power"));
        cv.put("led_fire", payload.optBoolean("fire"));
        cv.put("led_bypass", payload.optBoolean("bypass"));
        cv.put("led_cancel", payload.optBoolean("cancel"));
        cv.put("led_chime", payload.optBoolean("chime"));
        cv.put("led_exit", payload.optBoolean("exit"));
        cv.put("led_stay", payload.optBoolean("stay"));
        cv.put("led_trouble", payload.optBoolean("status"));

        String displayString = payload.optString("display");
        if (!TextUtils.isEmpty(displayString)) {
            displayString = displayString.trim();
        }
        if (TextUtils.isEmpty(displayString)) {
            cv.putNull("lcd_bottom");
            cv.putNull("lcd_top");
        } else {
            String[] displayLines = displayString.split("\r\n");
            if (displayLines.length > 0) {
                cv.put("lcd_top", displayLines[0].trim());
                if (displayLines.length > 1) {
                    cv.put("lcd_bottom", displayLines[1].trim());
                } else {
                    cv.putNull("lcd_bottom");
                }
            } else {
                cv.putNull("lcd_bottom");
                cv.putNull("lcd_top");
            }
        }

        App.getInstance().getContentResolver().update(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), cv, null, null);
    }

    /**
     * Writes one wireless pinpad slot per partition. An id of 0 removes every row of the slot.
     * Otherwise id, hex id and type are updated on each flagged partition's row or inserted when
     * missing, and rows for partitions flagged false are deleted; a missing or empty list means
     * partition 0 only.
     */
    public static void processWirelessPinpadConfig(String deviceId, long index, JSONObject value) {
        int id = value.optInt("id");
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        if (id == 0) {
            contentResolver.delete(
                    HelixPinpadsTable.CONTENT_URI,
                    "device_id_fkey = ? AND pin_pad_index = ?",
                    new String[]{deviceId, String.valueOf(index)}
            );
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("_id_hex", String.format("%08X", id));
        cv.put("pin_pad_type", value.optString("deviceType"));

        JSONArray partitions = value.optJSONArray("partitions");
        if (partitions == null) {
            partitions = new JSONArray();
        }
        if (partitions.length() == 0) {
            partitions.put(true);
        }

        for (int j = 0; j < partitions.length(); ++j) {
            if (partitions.optBoolean(j)) {
                int updated = contentResolver.update(HelixPinpadsTable.CONTENT_URI, cv,
                        "device_id_fkey = ? AND partition_index_fkey = ? AND pin_pad_index = ?",
                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)}
                );
                if (updated == 0) {
                    cv.put("device_id_fkey", deviceId);
                    cv.put("partition_index_fkey", j);
                    cv.put("pin_pad_index", index);
                    contentResolver.insert(HelixPinpadsTable.CONTENT_URI, cv);
                    // Removed so the next partition's update does not move that row to this
                    // partition number.
                    cv.remove("partition_index_fkey");
                }
            } else {
                contentResolver.delete(
                        HelixPinpadsTable.CONTENT_URI,
                        "device_id_fkey = ? AND partition_index_fkey = ? AND pin_pad_index = ?",
                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)}
                );
            }
        }
    }

    /**
     * Status flags go onto existing pinpad rows of each flagged partition; nothing is inserted,
     * and the siren-named keys feed receiver_sup_fail and pin_pad_seq_sync.
     */
    private static void processWirelessPinpadStatus(String deviceId, JSONArray values) {
        for (int i = 0; i < values.length(); ++i) {
            JSONObject obj = values.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            int index = obj.optInt("index", -1);
            if (index == -1) {
                continue;
            }

            JSONObject value = obj.optJSONObject("value");
            if (value == null) {
                continue;
            }

            ContentValues cv = new ContentValues();
            cv.put("ac_fail", value.optBoolean("acFail"));
            cv.put("low_batt", value.optBoolean("lowBattery"));
            cv.put("panel_seq_sync", value.optBoolean("panelSeqOutOfSync"));
            cv.put("power_up", value.optBoolean("powerUp"));
            cv.put("receiver_sup_fail", value.optBoolean("sirenReceiverSupFail"));
            cv.put("signal_level", value.optDouble("signalLevel"));
            cv.put("pin_pad_seq_sync", value.optBoolean("sirenSeqOutOfSync"));
            cv.put("superv_fail", value.optBoolean("supFail"));
            cv.put("tamper", value.optBoolean("tamper"));

            JSONArray partitions = value.optJSONArray("partitions");
            if (partitions == null) {
                partitions = new JSONArray();
            }
            if (partitions.length() == 0) {
                partitions.put(true);
            }

            ContentResolver resolver = App.getInstance().getContentResolver();
            for (int j = 0; j < partitions.length(); ++j) {
                if (partitions.optBoolean(j)) {
                    resolver.update(HelixPinpadsTable.CONTENT_URI, cv,
                            "device_id_fkey = ? AND partition_index_fkey = ? AND pin_pad_index = ?",
                            new String[]{deviceId, String.valueOf(j), String.valueOf(index)});
                }
            }
        }
    }

    /**
     * Same per-partition upsert as for pinpads, applied to sirens, with one more rule: a non-zero
     * id with no deviceType writes nothing and leaves existing rows as they are.
     */
    public static void processWirelessSirenConfig(String deviceId, long index, JSONObject value) {
        int id = value.optInt("id");
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        if (id == 0) {
            contentResolver.delete(
                    HelixSirensTable.CONTENT_URI,
                    "device_id_fkey = ? AND siren_index = ?",
                    new String[]{deviceId, String.valueOf(index)}
            );
            return;
        }

        if (TextUtils.isEmpty(value.optString("deviceType"))) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("_id_hex", String.format("%08X", id));
        cv.put("siren_type", value.optString("deviceType"));

        JSONArray partitions = value.optJSONArray("partitions");
        if (partitions == null) {
            partitions = new JSONArray();
        }
        if (partitions.length() == 0) {
            partitions.put(true);
        }

        for (int j = 0; j < partitions.length(); ++j) {
            if (partitions.optBoolean(j)) {
                int updated = contentResolver.update(HelixSirensTable.CONTENT_URI, cv,
                        "device_id_fkey = ? AND partition_index_fkey = ? AND siren_index = ?",
                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)}
                );
                if (updated == 0) {
                    cv.put("device_id_fkey", deviceId);
                    cv.put("siren_index", index);
                    cv.put("partition_index_fkey", j);
                    contentResolver.insert(HelixSirensTable.CONTENT_URI, cv);
                    // Removed so the next partition's update does not move that row to this
                    // partition number.
                    cv.remove("partition_index_fkey");
                }
            } else {
                contentResolver.delete(
                        HelixSirensTable.CONTENT_URI,
                        "device_id_fkey = ? AND partition_index_fkey = ? AND siren_index = ?",
                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)}
                );
            }
        }
    }

    /**
     * Same as the pinpad statuses, writing siren_seq_sync; rows are only updated.
     */
    private static void processWirelessSirenStatus(String deviceId, JSONArray values) {
        for (int i = 0; i < values.length(); ++i) {
            JSONObject obj = values.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            int index = obj.optInt("index", -1);
            if (index == -1) {
                continue;
            }

            JSONObject value = obj.optJSONObject("value");
            if (value == null) {
                continue;
            }

            ContentValues cv = new ContentValues();
            cv.put("ac_fail", value.optBoolean("acFail"));
            cv.put("low_batt", value.optBoolean("lowBattery"));
            cv.put("panel_seq_sync", value.optBoolean("panelSeqOutOfSync"));
            cv.put("power_up", value.optBoolean("powerUp"));
            cv.put("receiver_sup_fail", value.optBoolean("sirenReceiverSupFail"));
            cv.put("signal_level", value.optDouble("signalLevel"));
            cv.put("siren_seq_sync", value.optBoolean("sirenSeqOutOfSync"));
            cv.put("superv_fail", value.optBoolean("supFail"));
            cv.put("tamper", value.optBoolean("tamper"));

            JSONArray partitions = value.optJSONArray("partitions");
            if (partitions == null) {
                partitions = new JSONArray();
            }
            if (partitions.length() == 0) {
                partitions.put(true);
            }

            ContentResolver resolver = App.getInstance().getContentResolver();
            for (int j = 0; j < partitions.length(); ++j) {
                if (partitions.optBoolean(j)) {
                    resolver.update(HelixSirensTable.CONTENT_URI, cv,
                            "device_id_fkey = ? AND partition_index_fkey = ? AND siren_index = ?",
                            new String[]{deviceId, String.valueOf(j), String.valueOf(index)});
                }
            }
        }
    }

    /**
     * Upserts one zone from its full configuration, one row per flagged partition. Negative
     * indexes are ignored, and an id that is missing, 0 or negative removes the zone and its tags.
     * Zones whose deviceType starts with "Keyfob" (case-sensitive) are stored as key fobs instead
     * and never reach the zone table. Names are normalised by panel type before the rows are
     * written.
     */
    public static void processZoneConfiguration(String deviceId, long index, JSONObject value) {
        if (index < 0) {
            return;
        }

        ContentResolver resolver = App.getInstance().getContentResolver();
        long zoneId = value.optLong("id", 0);
        if (zoneId <= 0) {
            resolver.delete(HelixZonesTable.CONTENT_URI,
                    "device_id_fkey = ? AND zone_index = ?",
                    new String[]{deviceId, String.valueOf(index)});
            TagHandler.getInstance().handleItemRemoved(deviceId, TaggedItemType.ZONE, index);
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("active_level_0", value.optBoolean("activeLevel0"));
        cv.put("active_level_1", value.optBoolean("activeLevel1"));
        cv.put("active_level_2", value.optBoolean("activeLevel2"));
        cv.put("active_level_3", value.optBoolean("activeLevel3"));
        cv.put("active_level_4", value.optBoolean("activeLevel4"));
        cv.put("active_level_5", value.optBoolean("activeLevel5"));
        cv.put("active_level_6", value.optBoolean("activeLevel6"));
        cv.put("active_level_7", value.optBoolean("activeLevel7"));
        cv.put("alarm_report_delay_enabled", value.optBoolean("alarmReportDelayEnabled"));
        cv.put("alarm_type", value.optString("alarmType"));
        cv.put("announcement", value.optBoolean("voiceAfterChimeOnZoneOpen"));
        cv.put("auto_bypass_enabled", value.optBoolean("autoBypassEnabled"));
        cv.put("bypass_allowed", value.optBoolean("bypassAllowed"));
        cv.put("chime_close", value.optBoolean("chimeClose"));
        cv.put("chime_open", value.optBoolean("chimeOpen"));
        cv.put("cross_zoning_enabled", value.optBoolean("crossZoningEnabled"));

        String zoneName = value.optString("zoneName").trim();

        // Keyfobs reported as zones are stored as key fobs
        String deviceType = value.optString("deviceType");
        if (!TextUtils.isEmpty(deviceType) && deviceType.startsWith("Keyfob")) {
            try {
                if (TextUtils.isEmpty(zoneName)) {
                    // An empty name gets a built token string using the 0-based index, while the
                    // Alder WTP zone branch below uses index + 1.
                    zoneName = "0,167," + WtpZoneTextToken.getNumeric((int) index).getValueString() + ",0,0,0";
                } else if (zoneName.startsWith("0") || zoneName.startsWith("9")) {
                    // No modifications necessary
                } else {
                    // Names not starting with "0" or "9" are forced into comma form: the first
                    // field becomes "0" and any field with a non-digit becomes "0", so "5,12,AB,3"
                    // becomes "0,12,0,3". Empty fields pass isDigitsOnly and stay empty.
                    String[] nameParts = zoneName.split(",");
                    nameParts[0] = "0";

                    for (int i = 0; i < nameParts.length; ++i) {
                        if (!TextUtils.isDigitsOnly(nameParts[i])) {
                            nameParts[i] = "0";
                        }
                    }

                    zoneName = TextUtils.join(",", nameParts);
                }

                final JSONObject zoneToFobObject = new JSONObject();
                zoneToFobObject.putOpt("id", zoneId);
                zoneToFobObject.putOpt("deviceType", deviceType);
                zoneToFobObject.putOpt("fobName", zoneName);
                zoneToFobObject.putOpt("fobSort", WtpZoneTextToken.getZoneName(zoneName));
                // Reuses the key fob writer, so the zone's id, type and names land in the fob
                // table at the same index.
                processKeyFobIds(deviceId, index, zoneToFobObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also returns when building the fob failed; the exception is printed and no zone row
            // is written.
            return;
        }

        cv.put("device_type", deviceType);
        cv.put("entry_delay_type", value.optString("entryDelayType"));
        cv.put("eol_resistor_size", value.optString("eolResistorForWiredZones"));
        cv.put("fire_alarm_verify", value.optBoolean("fireAlarmVerify"));
        cv.put("follower_zone", value.optBoolean("followerZone"));
        cv.put("normally_open", value.optBoolean("normallyOpenZoneInput"));
        cv.put("low_battery_detect_enabled", value.optBoolean("lowBatteryDetectionEnabled"));
        cv.put("report_code", value.optInt("reportCode"));
        cv.put("requires_reset_in_alarm", value.optBoolean("requiresResetWhenInAlarm"));
        cv.put("restoral_report_needed", value.optBoolean("restoralReportNeeded"));
        cv.put("siren_type", value.optString("sirenType"));
        cv.put("supervision_type", value.optString("supervisionType"));
        cv.put("swinger_bypass_threshold", value.optInt("swingerBypassThreshold"));
        cv.put("tamper_alarm", value.optBoolean("tamperAlarm"));
        cv.put("tamper_detection_enabled", value.optBoolean("tamperDetectionEnabled"));
        cv.put("two_wire_smoke_loop", value.optBoolean("twoWireSmokeLoop"));
        cv.put("zone_inactive", value.optBoolean("zoneInactive"));

        cv.put("_id", zoneId);
        cv.put("_id_hex", String.format("%08X", zoneId));
        cv.put("input_index", value.optInt("inputIndex"));

        // ui_type ends as the reported uiType, or NULL when absent, since the lines below
        // overwrite it; the profile string remains only in zone_profile.
        ZoneProfile zoneProfile = ZoneProfile.determineFromConfigData(value);
        cv.put("ui_type", zoneProfile.getJsonString());
        cv.put("zone_profile", zoneProfile.getJsonString());

        String uiType = value.optString("uiType");
        if (TextUtils.isEmpty(uiType)) {
            cv.putNull("ui_type");
        } else {
            cv.put("ui_type", uiType);
        }

        DeviceType type = DeviceType.determineDeviceType(deviceId);
        // SIMON_CONNECT and other non-WTP types fill an empty name from the default resource with
        // the 1-based number; SIMON_CONNECT sorts by IgmZoneTextToken's name, WTP types by
        // WtpZoneTextToken's, others by the name itself.
        if (type == DeviceType.SIMON_CONNECT) {
            if (TextUtils.isEmpty(zoneName)) {
                zoneName = App.getInstance().getString(R.string.zone_name_default, index + 1);
            }
            cv.put("name_sort", IgmZoneTextToken.getZoneName(zoneName));
        } else if (DeviceType.isAlderWtp(type)) {
            if (TextUtils.isEmpty(zoneName)) {
                zoneName = "0,320," + WtpZoneTextToken.getNumeric((int) index + 1).getValueString() + ",0,0,0";
            } else if (zoneName.startsWith("0") || zoneName.startsWith("9")) {
                // No modifications necessary
            } else {
                String[] nameParts = zoneName.split(",");
                nameParts[0] = "0";

                for (int i = 0; i < nameParts.length; ++i) {
                    if (!TextUtils.isDigitsOnly(nameParts[i])) {
                        nameParts[i] = "0";
                    }
                }

                zoneName = TextUtils.join(",", nameParts);
            }
            cv.put("name_sort", WtpZoneTextToken.getZoneName(zoneName));
        } else {
            if (TextUtils.isEmpty(zoneName)) {
                zoneName = App.getInstance().getString(R.string.zone_name_default, index + 1);
            }
            cv.put("name_sort", zoneName);
        }
        cv.put("name", zoneName);

        cv.put("zone_source", value.optInt("zoneSource"));

        // Partition 0 is always marked as assigned.
        JSONArray partitions = value.optJSONArray("partitions");
        if (partitions == null) {
            partitions = new JSONArray();
        }
        try {
            // Sets element 0 to true, replacing what the panel sent there or creating it in an
            // empty list, so every zone gets a partition 0 row.
            partitions.put(0, true);
        } catch (Exception e) {
            // NO-OP
        }

        if (partitions.length() == 0) {
            partitions.put(true);
        }

        // Rows for partitions flagged false are removed together with their tags for that
        // partition only.
        for (int j = 0; j < partitions.length(); ++j) {
            if (partitions.optBoolean(j)) {
                int updated = resolver.update(HelixZonesTable.CONTENT_URI, cv,
                        "device_id_fkey = ? AND partition_index_fkey = ? AND zone_index = ?",
                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)});
                if (updated == 0) {
                    cv.put("device_id_fkey", deviceId);
                    cv.put("partition_index_fkey", j);
                    cv.put("zone_index", index);
                    resolver.insert(HelixZonesTable.CONTENT_URI, cv);
                    // Removed so the next partition's update does not move that row to this
                    // partition number.
                    cv.remove("partition_index_fkey");
                }
            } else {
                resolver.delete(HelixZonesTable.CONTENT_URI,
                        "device_id_fkey = ? AND partition_index_fkey = ? AND zone_index = ?",
                        new String[]{deviceId, String.valueOf(j), String.valueOf(index)});
                TagHandler.getInstance().handleItemRemoved(deviceId, j, TaggedItemType.ZONE, index);
            }
        }
    }

    /**
     * Writes only a zone's identity: id, 8-digit hex id and device type, on every partition row of
     * the index. Negative indexes are ignored, and an id that is missing or not positive removes
     * the zone and its tags. When no row exists, one is inserted without a partition key.
     */
    private static void processZoneIds(String deviceId, long index, JSONObject value) {
        if (index < 0) {
            return;
        }

        ContentResolver resolver = App.getInstance().getContentResolver();
        long id = value.optLong("id", 0L);
        if (id <= 0) {
            resolver.delete(HelixZonesTable.CONTENT_URI,
                    "device_id_fkey = ? AND zone_index = ?",
                    new String[]{deviceId, String.valueOf(index)});
            TagHandler.getInstance().handleItemRemoved(deviceId, TaggedItemType.ZONE, index);
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("_id_hex", String.format("%08X", id));
        cv.put("device_type", value.optString("deviceType"));
        int updated = resolver.update(HelixZonesTable.CONTENT_URI, cv,
                "device_id_fkey = ? AND zone_index = ?",
                new String[]{deviceId, String.valueOf(index)}
        );
        if (updated == 0) {
            cv.put("zone_index", index);
            cv.put("device_id_fkey", deviceId);
            resolver.insert(HelixZonesTable.CONTENT_URI, cv);
        }
    }

    /**
     * Negative indexes are ignored. Name and sort key are set through <device>/zoneIndex/<index>
     * appended to CONTENT_URI_DEVICE_ZONES, e.g. abc/zoneIndex/4; an empty name becomes the
     * default resource string with the 1-based number, 5 in that example.
     */
    private static void processZoneName(String deviceId, long index, String zoneName) {
        if (index < 0) {
            return;
        }

        if (TextUtils.isEmpty(zoneName)) {
            zoneName = App.getInstance().getString(R.string.zone_name_default, index + 1);
        }

        ContentValues cv = new ContentValues();
        cv.put("name", zoneName);
        cv.put("name_sort", zoneName);
        Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId + "/zoneIndex/" + index);
        App.getInstance().getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Updates the subset of zone settings an options reply carries, through the same per-zone
     * path; negative indexes are ignored and nothing is inserted.
     */
    private static void processZoneOptions(String deviceId, long index, JSONObject value) {
        if (index < 0) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("alarm_report_delay_enabled", value.optBoolean("alarmReportDelayEnabled"));
        cv.put("alarm_type", value.optString("alarmType"));
        cv.put("bypass_allowed", value.optBoolean("bypassAllowed"));
        cv.put("chime_close", value.optBoolean("chimeClose"));
        cv.put("chime_open", value.optBoolean("chimeOpen"));
        cv.put("restoral_report_needed", value.optBoolean("restoralReportNeeded"));
        cv.put("siren_type", value.optString("sirenType"));
        cv.put("supervision_type", value.optString("supervisionType"));
        Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId + "/zoneIndex/" + index);
        App.getInstance().getContentResolver().update(uri, cv, null, null);
    }

    /**
     * For Alder WTP panels the zone status is also mirrored into the key fob table as one built
     * keyfobStatus item, which changes only a fob row that already exists at the same index; there
     * open is true if any of open, momentaryOpen, testButton or tamper is set. The zone row is
     * then updated for every panel type, with missing flags written as false.
     */
    private static void processZoneStatus(String deviceId, long index, JSONObject value) {
        DeviceType type = DeviceType.determineDeviceType(deviceId);
        if (DeviceType.isAlderWtp(type)) {
            try {
                final JSONObject keyfobStatus = new JSONObject();
                keyfobStatus.put("lowBattery", value.optBoolean("lowBatteryTrouble"));
                keyfobStatus.put("tamper", value.optBoolean("tamper"));
                keyfobStatus.put("panelSeqOutOfSync", value.optBoolean("seqNumOutOfSync"));
                keyfobStatus.put("acFail", value.optBoolean("acFail"));
                keyfobStatus.put("supFail", value.optBoolean("supervisoryTrouble"));
                keyfobStatus.put("signalLevel", value.optInt("signalLevel"));
                keyfobStatus.put("open", value.optBoolean("open") ||
                        value.optBoolean("momentaryOpen") || value.optBoolean("testButton") || value.optBoolean("tamper"));

                final JSONObject fobStatusObject = new JSONObject();
                fobStatusObject.put("index", index);
                fobStatusObject.put("value", keyfobStatus);

                final JSONArray keyfobStatuses = new JSONArray();
                keyfobStatuses.put(fobStatusObject);
                processKeyfobStatus(deviceId, keyfobStatuses);
            } catch (Exception e) {
                // A failure while building the fob status only prints the exception; the zone
                // update below still runs.
                e.printStackTrace();
            }
        }


        ContentValues cv = new ContentValues();
        cv.put("ac_fail", value.optBoolean("acFail"));
        cv.put("alarm", value.optBoolean("alarm"));
        cv.put("alarm_memory", value.optBoolean("alarmMemory"));
        cv.put("bypassed", value.optBoolean("bypassed"));
        cv.put("chatty", value.optBoolean("chatty"));
        cv.put("device_type_data", value.optInt("deviceTypeData"));
        // Stored as text, "{}" when missing; an object value is stored as its JSON text.
        cv.put("device_data", value.optString("data", "{}"));
        cv.put("entry_delay", value.optBoolean("entryDelay"));
        // Either trouble flag sets general_trouble.
        cv.put("general_trouble", value.optBoolean("generalTrouble") ||
                value.optBoolean("hardwiredZoneTrouble"));
        cv.put("high_temp", value.optBoolean("highTemperature"));
        cv.put("low_battery_trouble", value.optBoolean("lowBatteryTrouble"));
        cv.put("low_temp", value.optBoolean("lowTemperature"));
        cv.put("momentary_open", value.optBoolean("momentaryOpen"));
        cv.put("nano_low_temp", value.optBoolean("nanoLowTemp"));
        cv.put("open", value.optBoolean("open"));
        cv.put("protesting", value.optBoolean("protesting"));
        cv.put("sensor_eol_trouble", value.optBoolean("sensorEolTrouble"));
        cv.put("sensor_malfunction_trouble", value.optBoolean("sensorMalfunctionTrouble"));
        cv.put("seq_num_out_of_sync", value.optBoolean("seqNumOutOfSync"));
        cv.put("signal_level", value.optInt("signalLevel"));
        cv.put("supervisory_received", value.optBoolean("supervisoryReceived"));
        cv.put("supervisory_trouble", value.optBoolean("supervisoryTrouble"));
        cv.put("tamper", value.optBoolean("tamper"));
        cv.put("test_button", value.optBoolean("testButton"));
        Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId + "/zoneIndex/" + index);

        App.getInstance().getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Picks a label by which Z-Wave URI getZwaveNodeUri returns for the node, appends the node id,
     * e.g. a lock on node 5 gets the lock label followed by " 5", and sends the rename to the
     * panel; no local row changes here. Nodes of any other kind use the unknown_device label.
     */
    private static void setDefaultZwaveNodeName(String deviceId, int nodeId) {
        Context context = App.getInstance();
        Uri zwaveUri = ZWaveResponseUtil.getZwaveNodeUri(context.getContentResolver(), deviceId, nodeId);

        String friendlyName;
        if (zwaveUri.equals(ZWaveDevicesTable.CONTENT_URI_LIGHTS)) {
            friendlyName = context.getString(R.string.light);
        } else if (zwaveUri.equals(ZWaveDevicesTable.CONTENT_URI_LOCKS)) {
            friendlyName = context.getString(R.string.lock);
        } else if (zwaveUri.equals(ZWaveDevicesTable.CONTENT_URI_THERMOSTATS)) {
            friendlyName = context.getString(R.string.thermostat);
        } else {
            friendlyName = context.getString(R.string.unknown_device);
        }

        friendlyName = friendlyName + " " + nodeId;

        HelixRequest.requestZwaveRenameDevice(deviceId, nodeId, friendlyName);
    }

    private static void processWifiCreds(String deviceId, JSONObject wifi, boolean prim) {
        // Wi-Fi credentials are currently ignored.
    }
}
