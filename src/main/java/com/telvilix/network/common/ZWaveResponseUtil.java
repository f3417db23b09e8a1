/*
 * Turns Z-Wave replies from a panel into local rows. Each report is read, changed and written back
 * into a JSON column of one row, chosen by device id, node id and channel, and a state report also
 * prunes matching pending entries from desired_state_data. Node rows live under a category URI
 * derived from their stored generic and specific types, so every channel-0 access first queries
 * those types. Adding a node deletes everything held for it before inserting a fresh row.
 */
package com.telvilix.network.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;
import com.telvilix.network.remote.commands.HelixRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores Z-Wave reports in the node rows (zwave_devices) or, for channels above 0, in the channel
 * rows (zwave_multichannel_info). Reports are kept by name in JSON columns: state_data for current
 * state, static_state_data for what the node supports, desired_state_data for changes still
 * awaiting their report.
 */
public class ZWaveResponseUtil {

    /**
     * The node's category URI, from the types stored for it; CONTENT_URI_OTHER for an unknown node.
     */
    public static Uri getZwaveNodeUri(ContentResolver resolver, String deviceId, int nodeId) {
        String generic = null;
        String specific = null;
        final Cursor cursor = resolver.query(ZWaveDevicesTable.CONTENT_URI, new String[]{"generic_type", "specific_type"},
                "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                generic = cursor.getString(0);
                specific = cursor.getString(1);
            }
            cursor.close();
        }
        // With no row, both types stay null and the string "null null" matches no category, giving
        // CONTENT_URI_OTHER.
        return getZwaveNodeUri(generic, specific);
    }

    /**
     * Returns one of the ZWaveDevicesTable URI objects itself, so callers may compare by reference.
     */
    public static Uri getZwaveNodeUri(String genericType, String specificType) {
        // Both types are checked as one lowercased string in the order lock, thermostat, switch,
        // and the first match wins; a type naming both a lock and a switch is filed under locks.
        final String types = (genericType + " " + specificType).toLowerCase();
        if (types.contains("lock")) {
            return ZWaveDevicesTable.CONTENT_URI_LOCKS;
        } else if (types.contains("thermostat")) {
            return ZWaveDevicesTable.CONTENT_URI_THERMOSTATS;
        } else if (types.contains("switch")) {
            return ZWaveDevicesTable.CONTENT_URI_LIGHTS;
        }
        return ZWaveDevicesTable.CONTENT_URI_OTHER;
    }

    /**
     * The door lock mode a numeric v1 alarm type reports (lock, unlock or jam events), else "".
     */
    public static String getLockState(int type) {
        switch (type) {
            case 0x12: // keypad lock
            case 0x15: // manual lock
            case 0x18: // RF lock
            case 0x1B: // auto lock
                return "secured";
            case 0x13: // keypad unlock
            case 0x16: // manual unlock
            case 0x19: // RF unlock
                return "unsecured";
            case 0x09: // deadbolt jammed
            case 0x11: // keypad lock jammed
            case 0x1A: // auto lock jammed
                return "jammed";
            default:
                return "";
        }
    }

    /**
     * Channel 0 is the node itself, while any channel above 0 is a row of its own, keyed by node
     * and channel id. The channel-0 branch runs a query for the node's types on every call.
     */
    private static Uri uri(String deviceId, int nodeId, int channel) {
        return channel > 0 ? ZWaveMultiChannelInfoTable.CONTENT_URI
                : getZwaveNodeUri(App.getInstance().getContentResolver(), deviceId, nodeId);
    }

    /**
     * Must stay aligned with args: three placeholders for a channel row, two for a node row.
     */
    private static String selection(int channel) {
        return channel > 0 ? "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?" : "device_id_fkey = ? AND _id = ?";
    }

    private static String[] args(String deviceId, int nodeId, int channel) {
        return channel > 0 ? new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channel)}
                : new String[]{deviceId, String.valueOf(nodeId)};
    }

    private static JSONObject read(String deviceId, int nodeId, int channel, String column) {
        JSONObject result = null;
        final Cursor cursor = App.getInstance().getContentResolver().query(uri(deviceId, nodeId, channel),
                new String[]{column}, selection(channel), args(deviceId, nodeId, channel), null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // An empty or null column reads as an empty object, so a first report can
                    // still be stored. Text that fails to parse leaves result null, which makes
                    // store skip the write.
                    result = TextUtils.isEmpty(cursor.getString(0)) ? new JSONObject() : new JSONObject(cursor.getString(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        // Also null when the query returns no cursor or no row.
        return result;
    }

    /**
     * Puts the report's data under its name ("command") in the given column of an existing row.
     */
    private static void store(String deviceId, int nodeId, int channel, String column, JSONObject report, String key) {
        // A missing row means nothing is stored, so the node row must already exist, for example
        // from processAddedDevice.
        final JSONObject stored = read(deviceId, nodeId, channel, column);
        final String name = report.optString("command");
        final JSONObject data = report.optJSONObject("data");
        if (stored == null || TextUtils.isEmpty(name) || data == null) {
            return;
        }
        try {
            if (key != null) {
                // With a key, entries under the report name form a map keyed by it, so a heating
                // and a cooling setpoint coexist instead of replacing each other. put returns the
                // same object, which is stored back under the name.
                final JSONObject byKey = stored.optJSONObject(name) != null ? stored.optJSONObject(name) : new JSONObject();
                stored.put(name, byKey.put(key, data));
            } else {
                // Without a key, a newer report of the same name replaces the older data whole.
                stored.put(name, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final ContentValues values = new ContentValues();
        values.put(column, stored.toString());
        // Every successful report clears any stored error.
        values.putNull("error_data");
        if (column.equals("state_data")) {
            // Only state reports settle pending changes; static data never touches
            // desired_state_data. A null result clears the column.
            values.put("desired_state_data", updateDesiredStateElement(deviceId, nodeId, channel, name));
        }
        App.getInstance().getContentResolver().update(uri(deviceId, nodeId, channel), values, selection(channel),
                args(deviceId, nodeId, channel));
    }

    public static void processCompoundStateReport(String deviceId, int nodeId, int channel, JSONObject report) {
        store(deviceId, nodeId, channel, "state_data", report, null);
    }

    public static void processCompoundStaticStateReport(String deviceId, int nodeId, int channel, JSONObject report) {
        store(deviceId, nodeId, channel, "static_state_data", report, null);
    }

    /**
     * Keeps one setpoint per setpointType under state_data.thermostatSetpointReport.
     */
    public static void processThermostatSetpointReport(String deviceId, int nodeId, int channel, JSONObject report) {
        // A report with no setpointType is dropped, because it has no key to be filed under.
        final JSONObject data = report.optJSONObject("data");
        if (data != null && !TextUtils.isEmpty(data.optString("setpointType"))) {
            store(deviceId, nodeId, channel, "state_data", report, data.optString("setpointType"));
        }
    }

    /**
     * The row's desired state without the changes this report settles: the entry of the report
     * itself and of its Set command (e.g. switchColorSet for switchColorReport). Null when none remain.
     */
    public static String updateDesiredStateElement(String deviceId, int nodeId, int channel, String reportName) {
        // Null when the row is missing or its JSON is unreadable; store then writes the column as
        // null.
        final JSONObject desired = read(deviceId, nodeId, channel, "desired_state_data");
        if (desired == null) {
            return null;
        }
        for (Iterator<String> keys = desired.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            // For switchColorReport, both switchColorReport and switchColorSet are removed while
            // switchMultilevelSet stays. Only a trailing Set is rewritten.
            if (key.equals(reportName) || key.replaceFirst("Set$", "Report").equals(reportName)) {
                keys.remove();
            }
        }
        // An empty result becomes null, so the column is cleared instead of holding {}.
        return desired.length() == 0 ? null : desired.toString();
    }

    /**
     * Deletes the node with its channels, user codes and lock event log.
     */
    public static void processRemoveDevice(String deviceId, int nodeId) {
        final ContentResolver resolver = App.getInstance().getContentResolver();
        final String[] args = {deviceId, String.valueOf(nodeId)};
        // The node row goes first, while getZwaveNodeUri can still read its types to pick the
        // category URI. The same two arguments serve all four deletes, since each selection has a
        // device placeholder and a node placeholder.
        resolver.delete(getZwaveNodeUri(resolver, deviceId, nodeId), "device_id_fkey = ? AND _id = ?", args);
        resolver.delete(ZWaveMultiChannelInfoTable.CONTENT_URI, "device_id_fkey = ? AND node_id_fkey = ?", args);
        resolver.delete(ZWaveDeviceUserCodesTable.CONTENT_URI, "device_id_fkey = ? AND zwave_node_id_fkey = ?", args);
        resolver.delete(LockEventLogTable.CONTENT_URI, "device_id_fkey = ? AND zwave_node_id_fkey = ?", args);
    }

    /**
     * Stores a node the controller just included (or a replaced one) afresh, with whatever protocol
     * info the reply holds, then asks for the node list, whose handling fetches the rest.
     */
    public static void processAddedDevice(String deviceId, int nodeId, JSONObject deviceData) {
        // Node ids of 1 and below are never stored.
        if (nodeId <= 1) {
            return;
        }
        // Clearing first drops stale channels, user codes and log entries, and frees the _id for
        // the insert.
        processRemoveDevice(deviceId, nodeId);
        final ContentValues values = new ContentValues();
        values.put("device_id_fkey", deviceId);
        values.put("_id", nodeId);
        for (String[] column : new String[][]{{"basic_type", "basicDeviceType"}, {"generic_type", "genericDeviceType"},
                {"specific_type", "specificDeviceType"}}) {
            // Only fields present in the reply are written. A missing type stays unset, which
            // getZwaveNodeUri reads as an OTHER node.
            if (deviceData.has(column[1])) {
                values.put(column[0], deviceData.optString(column[1]));
            }
        }
        // Inserted through the general URI, whatever category the types point to.
        App.getInstance().getContentResolver().insert(ZWaveDevicesTable.CONTENT_URI, values);
        HelixRequest.requestZwaveNodes(deviceId);
    }
}
