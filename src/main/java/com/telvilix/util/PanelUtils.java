/*
 * Answers questions about one panel by querying the app's content resolver across the devices,
 * helix, partition, zone and Z-Wave tables, each keyed by the device id. Every method opens its
 * own cursor, treats a null cursor or an empty result as "no" (false, 0 or null), and closes the
 * cursor before returning. shouldUpdate builds on hasHighSpeedConnection and a stored partition
 * arming level to decide whether a status change should be applied, while the other methods stand
 * alone. No state is kept between calls.
 */
package com.telvilix.util;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixPartitionsTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.BusType;
import com.telvilix.enums.helix.SubPanelType;

public class PanelUtils
{
    /**
     * True when at least one zone row references this device; only the row count is used.
     */
    public static boolean doesHelixHaveZones(String deviceId)
    {
        boolean hasZones = false;

        Cursor cursor = App.getInstance().getContentResolver().query(
                HelixZonesTable.CONTENT_URI,
                new String[] { "_id" },
                "device_id_fkey = ?",
                new String[] { deviceId },
                null
        );
        if (cursor != null)
        {
            hasZones = cursor.getCount() > 0;
            cursor.close();
        }

        return hasZones;
    }

    /**
     * Finds this panel's Z-Wave devices whose generic or specific type contains "lock" anywhere,
     * so a type such as "door lock" matches; one match is enough for true.
     */
    public static boolean doesHelixHaveLocks(String deviceId)
    {
        boolean hasLocks = false;

        Cursor cursor = App.getInstance().getContentResolver().query(
                ZWaveDevicesTable.CONTENT_URI,
                new String[] { "_id" },
                "device_id_fkey = ? AND " +
                        "(" +
                        "generic_type LIKE ? OR " +
                        "specific_type LIKE ?" +
                        ")",
                new String[] { deviceId, "%lock%", "%lock%" },
                null
        );
        if (cursor != null)
        {
            hasLocks = cursor.getCount() > 0;
            cursor.close();
        }

        return hasLocks;
    }

    /**
     * Returns the name from the first matching device row, or null when there is no row or the
     * query fails; a stored null name also comes back as null.
     */
    public static String getName(String deviceId)
    {
        String nickname = null;

        Cursor cursor = App.getInstance().getContentResolver().query(
                DevicesTable.CONTENT_URI,
                new String[] { "name" },
                "device_id = ?",
                new String[] { deviceId },
                null
        );
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                nickname = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            }
            cursor.close();
        }

        return nickname;
    }

    /**
     * The result is the number of partition rows stored for the device, not the highest index, and
     * it is 0 when there are none or the query fails.
     */
    public static int getPartitionCount(String deviceId)
    {
        int count = 0;

        Cursor cursor = App.getInstance().getContentResolver().query(
                HelixPartitionsTable.CONTENT_URI,
                new String[] { "partition_index" },
                "device_id_fkey = ?",
                new String[] { deviceId },
                null
        );
        if (cursor != null)
        {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Reads hardware_id from the first helix row. An empty or missing id becomes "unknown", which
     * matches no listed communicator and gives false. Matching uses the lower-cased id, so "WiFi
     * Communicator" and "wifi communicator" are treated the same.
     */
    public static boolean hasHighSpeedConnection(String deviceId)
    {
        if (TextUtils.isEmpty(deviceId))
        {
            return false;
        }

        boolean hasHighSpeedConnection = false;

        Cursor cursor = App.getInstance().getContentResolver().query(
                HelixesTable.CONTENT_URI,
                new String[] {"hardware_id"},
                "device_id_fkey = ?",
                new String[] { deviceId },
                null
        );
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                String hardwareId = cursor.getString(cursor.getColumnIndexOrThrow("hardware_id"));
                if (TextUtils.isEmpty(hardwareId))
                {
                    hardwareId = "unknown";
                }
                switch (hardwareId.toLowerCase())
                {
                    case "ethernet communicator":
                    case "wifi communicator":
                    case "m2m cell/wifi interface":
                    case "devicelink with audio communicator":
                    case "devicelink communicator":
                    case "esp 32 network controller":
                    case "wifi communicator 2":
                        hasHighSpeedConnection = true;
                        break;
                }
            }
            cursor.close();
        }

        return hasHighSpeedConnection;
    }

    public static boolean isKeySwitch(String deviceId)
    {
        if (TextUtils.isEmpty(deviceId))
        {
            return true;
        }
        // Device types outside the BatMini family and BAT_CONNECT return false without any
        // database read.
        DeviceType deviceType = DeviceType.determineDeviceType(deviceId);
        if (!(DeviceType.isBatMini(deviceType) || deviceType == DeviceType.BAT_CONNECT))
        {
            return false;
        }

        boolean isKeySwitch = false;
        SubPanelType subPanelType = null;
        BusType busType = null;

        Cursor cursor = App.getInstance().getContentResolver().query(
                HelixesTable.CONTENT_URI,
                new String[] { "sub_panel_type", "bus_type" },
                "device_id_fkey = ?",
                new String[] { deviceId },
                null
        );
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                String subPanelTypeString = cursor.getString(cursor.getColumnIndexOrThrow("sub_panel_type"));
                subPanelType = SubPanelType.getFromValue(subPanelTypeString);

                String busTypeString = cursor.getString(cursor.getColumnIndexOrThrow("bus_type"));
                busType = BusType.getFromValue(busTypeString);
            }
            cursor.close();
        }

        // With no helix row, both types stay null, no check passes and the result is false; a
        // matching sub panel type or a matching bus type is enough on its own.
        if (subPanelType == SubPanelType.DIALER_CAPTURE ||
            subPanelType == SubPanelType.UNKNOWN ||
            busType == BusType.KEY_SWITCH_ONLY ||
            busType == BusType.VIRTUAL_KEYPAD_AND_KEY_SWITCH ||
            busType == BusType.ALL)
        {
            isKeySwitch = true;
        }

        return isKeySwitch;
    }

    /**
     * A device counts as online only if one row has online = 1, is_panel = 1 and suspended = 0
     * together, so a suspended or non-panel device is offline even when its online flag is set.
     */
    public static boolean isOnline(String deviceId)
    {
        if (TextUtils.isEmpty(deviceId))
        {
            return false;
        }

        boolean isOnline = false;
        Cursor cursor = App.getInstance().getContentResolver().query(
                DevicesTable.CONTENT_URI,
                new String[] {"online"},
                "device_id = ? AND online = 1 AND is_panel = 1 AND suspended = 0",
                new String[] {deviceId},
                null
        );

        if (cursor != null)
        {
            isOnline = cursor.getCount() > 0;
            cursor.close();
        }

        return isOnline;
    }

    /**
     * Returns false, which suppresses the update, only when every condition holds: no high-speed
     * connection, no alarm, not arm-instant, a timer that is not a multiple of 10, and an arming
     * level equal to the stored one. For example, timer 25 with armingLevel 2 and a stored level
     * of 2 gives false, while timer 30 always gives true.
     */
    public static boolean shouldUpdate(String deviceId, AlarmType alarmType, boolean isAArmInstant, int armingLevel, int timer)
    {
        boolean shouldUpdate = true;

        if (!hasHighSpeedConnection(deviceId) && alarmType == AlarmType.NO_ALARM && !isAArmInstant && timer % 10 != 0)
        {
            // This stays 0 when no partition row exists, so an incoming level of 0 then counts as
            // unchanged. Only the first row returned is compared, whichever partition it belongs
            // to.
            int lastArmingLevel = 0;

            Cursor cursor = App.getInstance().getContentResolver().query(
                    HelixPartitionsTable.CONTENT_URI,
                    new String[] { "arming_level" },
                    "device_id_fkey = ?",
                    new String[] { deviceId },
                    null
            );
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    lastArmingLevel = cursor.getInt(cursor.getColumnIndexOrThrow("arming_level"));
                }
                cursor.close();
            }

            if (armingLevel == lastArmingLevel)
            {
                shouldUpdate = false;
            }
        }

        return shouldUpdate;
    }

    /**
     * Checks partition 0.
     */
    public static boolean supportsCancelConfirm(String deviceId)
    {
        return supportsCancelConfirm(deviceId, 0);
    }

    /**
     * Demo mode always reports no support. Otherwise this is true when the joined helix and
     * partition query returns a row for this device and partition with confirm_alarm set.
     */
    public static boolean supportsCancelConfirm(String deviceId, int partitionIndex)
    {
        if (TextUtils.isEmpty(deviceId))
        {
            return false;
        }

        if (App.sDemoMode)
        {
            return false;
        }

        boolean supportsCancelConfirm = false;

        // The join_partitions path asks the provider for helix rows joined with partition rows,
        // which the selection refers to as A and B.
        Uri contentUri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, "join_partitions");
        Cursor cursor = App.getInstance().getContentResolver().query(
                contentUri,
                new String[] {"confirm_alarm"},
                "A.device_id_fkey = ? AND B.partition_index = ?",
                new String[] {deviceId, String.valueOf(partitionIndex)},
                null
        );

        if (cursor != null)
        {
            supportsCancelConfirm = cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("confirm_alarm")) != 0;
            cursor.close();
        }

        return supportsCancelConfirm;
    }

    /**
     * True when a helix row for this device has zwave_installed set to 1.
     */
    public static boolean hasZwaveInstalled(String deviceId)
    {
        boolean hasZwaveInstalled = false;

        Cursor cursor = App.getInstance().getContentResolver().query(
                HelixesTable.CONTENT_URI,
                new String[] {"device_id_fkey"},
                "device_id_fkey = ? AND zwave_installed = 1",
                new String[] { deviceId },
                null
        );

        if (cursor != null)
        {
            hasZwaveInstalled = cursor.getCount() > 0;
            cursor.close();
        }

        return hasZwaveInstalled;
    }

    private PanelUtils()
    {
        // NOOP
    }
}
