/*
 * Turns Z-Wave response messages for one controller, identified by deviceId, into content-provider
 * writes, local broadcasts and follow-up hub requests. processZwaveMessage is the only public
 * entry besides processCompoundDesiredState. It reads cmd, status, channelNumber and nodeId, then
 * picks a handler. Progress statuses of inclusion, exclusion, learn, reset and optimize commands
 * become LocalBroadcastManager intents. Data responses are renamed to a commandClass/command pair
 * and stored through ZWaveResponseUtil, or merged into the JSON text columns state_data,
 * static_state_data and desired_state_data of a node row or a multichannel row. Several paths call
 * SystemClock.sleep between requests, so callers must not run this on the main thread.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.HelixRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods, and the private constructor at the end keeps it from being
 * instantiated. All persistent state lives in the content provider tables, so calls do not share
 * in-memory state.
 */
public class ZWaveResponse {

    /**
     * Collects the _id of every scene trigger and scene action for this controller whose type
     * starts with "zw" and asks the hub to delete them. The local rows are not deleted here; they
     * are left to the hub's response. It is called only from the hardReset "complete" branch.
     */
    private static void deleteZwaveTriggersAndActions(@NonNull String deviceId) {
        ContentResolver cr = App.getInstance().getContentResolver();
        Cursor c = cr.query(HelixSceneTriggersTable.CONTENT_URI,
                new String[]{"_id"},
                "device_id_fkey = ? AND trigger_type LIKE 'zw%'",
                new String[]{deviceId}, null);
        // A null cursor or an empty result sends no request, so a controller with no Z-Wave
        // triggers produces no delete call.
        if (c != null) {
            if (c.moveToFirst()) {
                JSONArray idsToDel = new JSONArray();
                do {
                    idsToDel.put(c.getInt(c.getColumnIndexOrThrow("_id")));
                } while (c.moveToNext());
                // All matching trigger ids go to the hub in one batched request on the shared web
                // socket.
                SharedWebSocket.getInstance().requestLocalSceneDeleteTriggers(deviceId,
                        255, idsToDel);
            }
            c.close();
        }

        // Actions use the same LIKE 'zw%' filter, but the delete request goes through HelixRequest
        // instead of the web socket singleton.
        c = cr.query(HelixSceneActionsTable.CONTENT_URI,
                new String[]{"_id"},
                "device_id_fkey = ? AND action_type LIKE 'zw%'",
                new String[]{deviceId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                JSONArray idsToDel = new JSONArray();
                do {
                    idsToDel.put(c.getInt(c.getColumnIndexOrThrow("_id")));
                } while (c.moveToNext());
                HelixRequest.requestLocalSceneDeleteActions(deviceId,255, idsToDel);
            }
            c.close();
        }
    }

    /**
     * Sends three detail requests for one node, each followed by a 250 ms pause, so the caller
     * blocks about 750 ms. Their answers arrive later as separate messages. The getProtocolInfo
     * and getNodeCmdClasses cases then fill the basic/generic/specific type and command_data
     * columns that processNodeList checks.
     */
    private static void getNodeDetails(@NonNull String deviceId, int nodeId) {
        HelixRequest.requestZwaveNodeProtocolInfo(deviceId, nodeId);
        SystemClock.sleep(250);
        HelixRequest.requestZwaveCommandClasses(deviceId, nodeId);
        SystemClock.sleep(250);
        // nodeId is passed for both node arguments of the names request.
        HelixRequest.requestZwaveDeviceNames(deviceId, nodeId, nodeId);
        SystemClock.sleep(250);
    }

    /**
     * Handles an error for one endpoint of a multichannel node. The errorType is looked up first
     * at the top level of the message and then inside its "data" object. A nodeNotFound result
     * deletes the channel row. Any other error is stored on the channel row, and its pending
     * desired state is cleared.
     */
    private static void handleChannelCmdError(@NonNull String deviceId, int nodeId,
                                              int channelNumber, @NonNull JSONObject messageObj) {
        String errType = messageObj.optString("errorType");
        if (!TextUtils.isEmpty(errType)  && errType.equals("nodeNotFound")) {
            processRemoveChannel(deviceId, nodeId, channelNumber);
            return;
        }

        // The nested lookup runs only when the top-level errorType is empty. A non-empty top-level
        // value such as "busy" stops the search, so a nodeNotFound nested under it is never seen.
        if (TextUtils.isEmpty(errType)) {
            JSONObject dataObj = messageObj.optJSONObject("data");
            if (dataObj != null) {
                errType = dataObj.optString("errorType");
            }
        }

        if (!TextUtils.isEmpty(errType)  && errType.equals("nodeNotFound")) {
            processRemoveChannel(deviceId, nodeId, channelNumber);
            return;
        }

        // Example: a message with top-level errorType "busy" skips both nodeNotFound checks.
        // error_data gets the full message text, and desired_state_data becomes NULL, so any
        // desired change recorded for this channel is dropped.
        ContentValues cv = new ContentValues();
        cv.put("error_data", messageObj.toString());
        cv.putNull("desired_state_data");

        ContentResolver cr = App.getInstance().getContentResolver();
        cr.update(ZWaveMultiChannelInfoTable.CONTENT_URI, cv,
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)});
    }

    /**
     * Error entry point used by most command cases. A positive channelNumber goes to the channel
     * variant. Channel 0 or a negative value is treated as the root node. Its lookup order matches
     * handleChannelCmdError, but nodeNotFound removes the whole device through ZWaveResponseUtil
     * instead of one channel row.
     */
    private static void handleCmdError(@NonNull String deviceId, int nodeId, int channelNumber,
                                       @NonNull JSONObject messageObj) {
        if (channelNumber > 0) {
            handleChannelCmdError(deviceId, nodeId, channelNumber, messageObj);
            return;
        }

        String errType = messageObj.optString("errorType");
        if (!TextUtils.isEmpty(errType)  && errType.equals("nodeNotFound")) {
            ZWaveResponseUtil.processRemoveDevice(deviceId, nodeId);
            return;
        }

        if (TextUtils.isEmpty(errType)) {
            JSONObject dataObj = messageObj.optJSONObject("data");
            if (dataObj != null) {
                errType = dataObj.optString("errorType");
            }
        }

        if (!TextUtils.isEmpty(errType)  && errType.equals("nodeNotFound")) {
            ZWaveResponseUtil.processRemoveDevice(deviceId, nodeId);
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("error_data", messageObj.toString());
        cv.putNull("desired_state_data");

        ContentResolver cr = App.getInstance().getContentResolver();
        // The node row can sit behind more than one content URI; processNotificationData shows
        // ZWaveDevicesTable.CONTENT_URI_LOCKS as one possible result. So the URI is resolved per
        // node rather than fixed to ZWaveDevicesTable.CONTENT_URI.
        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        cr.update(zwaveNodeUri, cv,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * Stores a node's supported command classes as a sorted JSON array string in command_data and
     * clears error_data. A missing or empty array writes nothing. command_data then stays empty,
     * and the next processNodeList pass requests the node's details again.
     */
    private static void processCommandClasses(@NonNull String deviceId, int nodeId,
                                              @NonNull JSONObject data) {
        JSONArray commandClassArr = data.optJSONArray("supportedCommandClasses");
        if (commandClassArr == null || commandClassArr.length() <= 0) return;

        List<String> listStrs = new ArrayList<>();
        // Each element is read with optString, so non-string entries are stored as their string
        // form rather than rejected.
        for (int i = 0; i < commandClassArr.length(); i++) {
            String cmdCls = commandClassArr.optString(i);
            listStrs.add(cmdCls);
        }
        // Natural String order compares UTF-16 code units and is case-sensitive. Example:
        // ["version","basic","switchBinary"] becomes ["basic","switchBinary","version"], so the
        // same set always yields the same stored text.
        listStrs.sort(Comparator.naturalOrder());
        commandClassArr = new JSONArray(listStrs);

        ContentValues cv = new ContentValues();
        cv.put("command_data", commandClassArr.toString());
        cv.putNull("error_data");

        ContentResolver cr = App.getInstance().getContentResolver();
        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        cr.update(zwaveNodeUri, cv,
            "device_id_fkey = ? AND _id = ?",
            new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * Merges one command's data into desired_state_data of a multichannel row, keyed by the
     * message's "command". The read-modify-write only touches an existing row; if no row matches
     * device, node and channel, nothing is stored. Stored text that fails to parse raises
     * JSONException, which is printed, and the column is left unchanged.
     */
    private static void processCompoundDesiredChannelState(@NonNull String deviceId, int nodeId,
                                                           int channelNumber, @NonNull JSONObject messageObj) {
        ContentResolver cr = App.getInstance().getContentResolver();
        Cursor c = cr.query(ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"desired_state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String desiredStateDataStr = c.getString(c.getColumnIndexOrThrow(
                        "desired_state_data"));
                JSONObject desiredChannelStateObj;
                try {
                    // An empty or NULL column starts a fresh object, so the first desired command
                    // for a channel creates the JSON map.
                    if (TextUtils.isEmpty(desiredStateDataStr)) {
                        desiredChannelStateObj = new JSONObject();
                    } else {
                        desiredChannelStateObj = new JSONObject(desiredStateDataStr);
                    }

                    String cmd = messageObj.optString("command");
                    JSONObject dataObj = messageObj.optJSONObject("data");
                    if (!TextUtils.isEmpty(cmd) && dataObj != null) {
                        // put replaces an earlier entry for the same command. Each command keeps
                        // only its latest desired data, while other commands' entries remain.
                        desiredChannelStateObj.put(cmd, dataObj);

                        ContentValues cv = new ContentValues();
                        cv.put("desired_state_data", desiredChannelStateObj.toString());
                        cr.update(ZWaveMultiChannelInfoTable.CONTENT_URI, cv,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Records a desired state sent to a node. A channelNumber below 2 (0, 1 or negative) means the
     * root endpoint, and the entry is written both to channel row 1 and to the node row. A
     * channelNumber of 2 or more writes only that channel row. Example: channelNumber 0 with
     * command "switchBinarySet" adds that key to the channel 1 row and to the node's
     * desired_state_data; channelNumber 3 touches only channel row 3.
     */
    public static void processCompoundDesiredState(@NonNull String deviceId, int nodeId,
                                                   int channelNumber, @NonNull JSONObject messageObj) {

        if (channelNumber < 2) {
            // Channel 1 is passed explicitly even when the caller gave 0, so channel row 1 mirrors
            // the root node's desired state.
            processCompoundDesiredChannelState(deviceId, nodeId, 1, messageObj);

            ContentResolver cr = App.getInstance().getContentResolver();
            Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
            Cursor c = cr.query(zwaveNodeUri,
                    new String[]{"desired_state_data"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{deviceId, String.valueOf(nodeId)}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    String desiredStateDataStr = c.getString(c.getColumnIndexOrThrow(
                            "desired_state_data"));
                    JSONObject desiredStateDataObj;
                    try {
                        if (TextUtils.isEmpty(desiredStateDataStr)) {
                            desiredStateDataObj = new JSONObject();
                        } else {
                            desiredStateDataObj = new JSONObject(desiredStateDataStr);
                        }

                        String cmd = messageObj.optString("command");
                        JSONObject dataObj = messageObj.optJSONObject("data");
                        // As in the channel variant, an empty command or a missing data object
                        // leaves the node row untouched.
                        if (!TextUtils.isEmpty(cmd) && dataObj != null) {
                            desiredStateDataObj.put(cmd, dataObj);

                            ContentValues cv = new ContentValues();
                            cv.put("desired_state_data",
                                    desiredStateDataObj.toString());
                            cr.update(zwaveNodeUri, cv,
                                    "device_id_fkey = ? AND _id = ?",
                                    new String[]{deviceId, String.valueOf(nodeId)});
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                c.close();
            }
            return;
        }

        processCompoundDesiredChannelState(deviceId, nodeId, channelNumber, messageObj);
    }

    /**
     * Dispatches a report nested in a generalGetValue response. Here data is the report object,
     * with its own "command", "commandClass" and "data". Only statuses starting with "data" (for
     * example "data" or "dataMultichannel") are handled. Callers pass the report from
     * generalGetValue, or the whole message from doorLockUserCodeGet/Set after renaming it to
     * userCodeReport.
     */
    private static void processGeneralGetValue(@NonNull String deviceId, int nodeId,
                                               int channelNumber, @NonNull String status,
                                               @NonNull JSONObject data) {
        if (!status.startsWith("data")) return;
        String cmdCls = data.optString("command");
        if (TextUtils.isEmpty(cmdCls)) return;

        switch (cmdCls) {
            case "versionCommandClassReport":
                // Version reports go to static_state_data on the node row; channelNumber is not
                // passed, so a channel's version report lands on the node.
                if (!data.has("data")) break;
                processVersionCommandClassReport(deviceId, nodeId, data);
                break;

            case "barrierOperatorReport":
            case "batteryReport":
            case "basicReport":
            case "doorLockOperationReport":
            case "notificationReport":
            case "thermostatModeReport":
            case "thermostatFanModeReport":
            case "thermostatFanStateReport":
            case "thermostatOperatingStateReport":
            case "timeOffsetReport":
            case "timeParametersReport":
                // Live-state reports: the nested "data" must be an object. Any errorType inside it
                // sends the report object, not the outer message, to handleCmdError.
                if (!data.has("data")) break;
                 {
                    JSONObject states = data.optJSONObject("data");
                    if (states == null) break;

                    if (states.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, data);
                        break;
                    }

                    // notificationReport is not stored as compound state. It is used only to
                    // derive lock state, and for non-lock nodes processNotificationData does
                    // nothing.
                    if (cmdCls.equals("notificationReport")) {
                        processNotificationData(deviceId, nodeId, channelNumber, states);
                        break;
                    }

                    ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId,
                            channelNumber, data);
                }
                break;

            // powerlevelReport has no errorType check, so an error payload is stored like a normal
            // state report.
            case "powerlevelReport":
                if (!data.has("data")) break;
                ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId,
                        channelNumber, data);
                break;

            // Capability-style reports describe what a node supports. They go to static state
            // instead of live state after the same errorType check as the live-state group.
            case "thermostatModeSupportedReport":
            case "usersNumberReport":
            case "thermostatFanModeSupportedReport":
            case "doorLockLoggingRecordsSupportedReport":
            case "thermostatSetpointSupportedReport":
                if (!data.has("data")) break;
                {
                    JSONObject states = data.optJSONObject("data");
                    if (states == null) break;

                    if (states.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, data);
                        break;
                    }

                    ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId,
                            channelNumber, data);
                }
                break;

            // These supported reports skip the errorType check and go straight to static state.
            case "switchColorSupportedReport":
            case "notificationSupportedReport":
            case "sensorMultilevelSupportedSensorReport":
            case "eventSupportedReport":
                if (!data.has("data")) break;
                ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId,
                        channelNumber, data);
                break;

            case "thermostatSetpointReport":
                if (!data.has("data")) break;

                ZWaveResponseUtil.processThermostatSetpointReport(deviceId, nodeId,
                        channelNumber, data);
                break;

            // optJSONObject rejects a "data" value that is present but not an object, which a
            // has() check would let through.
            case "sensorBinaryReport":
                JSONObject sensorReportObj = data.optJSONObject("data");
                if (sensorReportObj == null) break;

                processSensorBinaryReport(deviceId, nodeId, channelNumber, data);
                break;

            case "nodeNamingNodeNameReport":
                JSONObject dataObj = data.optJSONObject("data");
                if (dataObj == null) break;

                // processNodeNaming receives the inner data object, which carries nodeNameChar
                // directly.
                processNodeNaming(deviceId, nodeId, dataObj);
                break;

            // The multichannel cases check errorType on the report itself, not inside its nested
            // data as the earlier groups do.
            case "multiChannelEndPointReport":
                if (data.has("errorType")) {
                    handleCmdError(deviceId, nodeId, channelNumber, data);
                    break;
                }

                if (!data.has("data")) break;
                processMultiChannelNumEndpointsGet(deviceId, nodeId, data);
                break;

            case "multiChannelEndPointFindReport":
                if (data.has("errorType")) {
                    handleCmdError(deviceId, nodeId, channelNumber, data);
                    break;
                }

                if (!data.has("data")) break;
                processMultiChannelFindEndpoints(deviceId, nodeId, data);
                break;

            case "multiChannelCapabilityReport":
                if (data.has("errorType")) {
                    handleCmdError(deviceId, nodeId, channelNumber, data);
                    break;
                }

                if (!data.has("data")) break;

                dataObj = data.optJSONObject("data");
                if (dataObj == null) break;

                // processMultiChannelCapsGet reads genericDeviceClass, specificDeviceClass,
                // commandClass and endPoint from the object it is given, so the inner data is
                // passed.
                processMultiChannelCapsGet(deviceId, nodeId, dataObj);
                break;

            case "switchMultilevelReport":
                if (!data.has("data")) break;

                processSwitchMultilevelReport(deviceId, nodeId, channelNumber, data);
                break;

            case "switchColorReport":
                JSONObject switchColorData = data.optJSONObject("data");
                if (switchColorData == null) break;

                processSwitchColorReport(deviceId, nodeId, channelNumber, data);
                break;

            case "sensorMultilevelSupportedScaleReport":
                JSONObject sensorBinReportData = data.optJSONObject("data");
                if (sensorBinReportData == null) break;

                processSensorMultilevelSupportedScaleReport(deviceId, nodeId,
                        channelNumber, data);
                break;

            case "sensorMultilevelReport":
                JSONObject sensorMultiData = data.optJSONObject("data");
                if (sensorMultiData == null) break;

                processSensorMultiLevelReport(deviceId, nodeId, channelNumber, data);
                break;

            // processUserCodeReport reads userIdentifier, userIdStatus and userCode from the inner
            // object.
            case "userCodeReport":
                JSONObject dataObject = data.optJSONObject("data");
                if (dataObject == null) break;

                processUserCodeReport(deviceId, nodeId, dataObject);
                break;

            case "switchBinaryReport":
                if (!data.has("data")) break;

                processSwitchBinaryReport(deviceId, nodeId, channelNumber, data);
                break;

            // Encapsulated commands arrive as data.commands, an array of {command, data} objects.
            // channelNumber is not passed on, so they are all merged into the node row's
            // state_data.
            case "multiCmdEncap":
                JSONObject multiCmdObj = data.optJSONObject("data");
                if (multiCmdObj == null) break;

                JSONArray multiCmdsArr = multiCmdObj.optJSONArray("commands");
                if (multiCmdsArr == null || multiCmdsArr.length() == 0) break;

                processMultiCommands(deviceId, nodeId, multiCmdsArr);
                break;

            // Record reports are selected by commandClass, not command, and only doorLockLogging
            // records are stored.
            case "recordReport":
                String recType = data.optString("commandClass");
                if (TextUtils.isEmpty(recType)) break;

                if (recType.equals("doorLockLogging")) {
                    ContentResolver cr = App.getInstance().getContentResolver();
                    JSONObject recObj = data.optJSONObject("data");
                    // Without a record object or event type nothing is inserted. Observers of the
                    // lock event log are still notified, so they re-query even when no row was
                    // added.
                    if (recObj == null) {
                        cr.notifyChange(LockEventLogTable.CONTENT_URI, null);
                        break;
                    }

                    String eventDesc = recObj.optString("eventType");
                    if (TextUtils.isEmpty(eventDesc)) {
                        cr.notifyChange(LockEventLogTable.CONTENT_URI, null);
                        break;
                    }

                    int year = recObj.optInt("year");
                    int month = recObj.optInt("month");
                    // Calendar months are zero-based; a reported month of 3 becomes 2, which is
                    // Calendar.MARCH.
                    month--;
                    int day = recObj.optInt("day");
                    int hour = recObj.optInt("hourLocalTime");
                    int min = recObj.optInt("minuteLocalTime");
                    int sec = recObj.optInt("secondLocalTime");

                    Calendar timestampCal = Calendar.getInstance();
                    // clear() removes the current time first, so unset fields such as milliseconds
                    // are zero. The same record then always yields the same timestamp_sort.
                    timestampCal.clear();
                    // The *LocalTime fields are interpreted as GMT. Example: hourLocalTime 14 and
                    // minuteLocalTime 5 produce a timestamp_sort at 14:05 GMT on that day,
                    // whatever the phone's zone is.
                    timestampCal.setTimeZone(TimeZone.getTimeZone("GMT"));
                    timestampCal.set(year, month, day, hour, min, sec);

                    ContentValues cv = new ContentValues();

                    cv.put("record_number", recObj.optInt("recordNumber"));
                    cv.put("device_id_fkey", deviceId);
                    cv.put("zwave_node_id_fkey", nodeId);
                    cv.put("event_desc", eventDesc);
                    // Date.toString() renders in the JVM's default time zone, so the display text
                    // can differ from the GMT wall-clock fields. timestamp_sort holds epoch
                    // milliseconds for ordering.
                    cv.put("timestamp", timestampCal.getTime().toString());
                    cv.put("timestamp_sort", timestampCal.getTimeInMillis());
                    cv.put("user_id", recObj.optInt("userIdentifier"));
                    // Unlike the user-code upsert, this is a plain insert: receiving the same
                    // record number twice adds a second row unless the provider rejects it.
                    cr.insert(LockEventLogTable.CONTENT_URI, cv);
                }
                break;
        }
    }

    /**
     * Saves the controller's S2 DSK bytes as JSON array text in the s2_dsk column of its
     * HelixesTable row. A response without a "dsk" array leaves the column as it was.
     */
    private static void processGetS2Dsk(@NonNull String deviceId, @NonNull JSONObject data) {
        JSONArray dskArray = data.optJSONArray("dsk");
        if (dskArray == null) return;

        ContentValues cv = new ContentValues();
        cv.put("s2_dsk", dskArray.toString());

        ContentResolver cr = App.getInstance().getContentResolver();
        // The row is addressed by appending deviceId to the table URI, so no selection is needed.
        cr.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), cv, null, null);
    }

    /**
     * Stores one endpoint's capabilities, but only for switch or sensor endpoints. The first
     * filter lower-cases the concatenated generic and specific class names; the second tests
     * commandClass as given, so it is case-sensitive. Example: genericDeviceClass "SwitchBinary"
     * passes the first test as "switchbinary", but commandClass text containing only
     * "SwitchBinary" fails the second and nothing is stored.
     */
    private static void processMultiChannelCapsGet(@NonNull String deviceId, int nodeId,
                                         @NonNull JSONObject multiChannelObj) {

        String typeStr = multiChannelObj.optString("genericDeviceClass") +
                multiChannelObj.optString("specificDeviceClass");
        if (TextUtils.isEmpty(typeStr)) return;

        typeStr = typeStr.toLowerCase();
        if (!typeStr.contains("switch") && !typeStr.contains("sensor")) {
            return;
        }

        // optString turns a JSON array value into its JSON text, so a list of class names is
        // matched by substring.
        String channelCmdClsStr = multiChannelObj.optString("commandClass", "");
        if (TextUtils.isEmpty(channelCmdClsStr)) return;

        if (!channelCmdClsStr.contains("switch") && !channelCmdClsStr.contains("sensor")) {
            return;
        }

        // A missing endPoint reads as 0, which then becomes the channel row _id.
        int channelNumber = multiChannelObj.optInt("endPoint");
        ContentValues cv = new ContentValues();
        cv.put("generic_type",
                multiChannelObj.optString("genericDeviceClass"));
        cv.put("specific_type",
                multiChannelObj.optString("specificDeviceClass"));
        cv.put("command_data", channelCmdClsStr);

        ContentResolver cr = App.getInstance().getContentResolver();

        int rowsUpdated = cr.update(ZWaveMultiChannelInfoTable.CONTENT_URI, cv,
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)});
        // Update-then-insert keeps one row per device, node and endpoint. The key columns are
        // added to cv only for the insert, so an update never rewrites them.
        if (rowsUpdated == 0) {
            cv.put("_id", channelNumber);
            cv.put("node_id_fkey", nodeId);
            cv.put("device_id_fkey", deviceId);
            cr.insert(ZWaveMultiChannelInfoTable.CONTENT_URI, cv);
        }

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        // The node URI is notified as well, so observers of the node, not only of the multichannel
        // table, refresh when an endpoint appears or changes.
        cr.notifyChange(zwaveNodeUri, null);
    }

    /**
     * Stores the find-endpoints report as static state on the node (channel 0), then requests
     * capabilities for each listed endpoint, 125 ms apart. The report is stored before endPoints
     * is checked, so it is kept even when the list is missing. Callers pass objects that both hold
     * the response under "data", either the report from generalGetValue or the whole message.
     */
    private static void processMultiChannelFindEndpoints(@NonNull String deviceId, int nodeId,
                                                    @NonNull JSONObject data) {
        ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, 0, data);

        JSONObject rspObj = data.optJSONObject("data");
        if (rspObj == null) return;


        JSONArray endPointsArray = rspObj.optJSONArray("endPoints");
        if (endPointsArray == null) return;

        for (int i = 0; i < endPointsArray.length(); i++) {
            // optInt turns a non-numeric entry into 0, so capabilities for endpoint 0 are
            // requested.
            int endPointId = endPointsArray.optInt(i);

            HelixRequest.requestZwaveMultiChannelGetCapabilities(deviceId, nodeId, endPointId);
            SystemClock.sleep(125);
        }
    }

    /**
     * Requests capabilities for endpoints 1 through individualEndPoints. Example: 3 yields
     * requests for endpoints 1, 2 and 3 and about 375 ms of sleeping. A missing count reads as 0,
     * so no requests are sent, but the report itself is still stored first.
     */
    private static void processMultiChannelNumEndpointsGet(@NonNull String deviceId, int nodeId,
                                             @NonNull JSONObject data) {
        ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, 0, data);

        JSONObject rspObj = data.optJSONObject("data");
        if (rspObj == null) return;

        int numEndpoints = rspObj.optInt("individualEndPoints");

        for (int i = 1; i <= numEndpoints;i++) {
            HelixRequest.requestZwaveMultiChannelGetCapabilities(deviceId, nodeId, i);
            SystemClock.sleep(125);
        }
    }

    /**
     * Merges several {command, data} entries into the node's state_data with a single update and
     * clears error_data. Entries without a command or a data object are skipped. A later entry
     * with the same command replaces an earlier one from the same array or from stored state.
     * Nothing is written when the node row does not exist.
     */
    private static void processMultiCommands(@NonNull String deviceId, int nodeId,
                                    @NonNull JSONArray cmdArray) {
        ContentResolver cr = App.getInstance().getContentResolver();

        Uri zwaveDeviceUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zwaveDeviceUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateStr = c.getString(c.getColumnIndexOrThrow("state_data"));
                JSONObject stateObj;
                try {
                    if (TextUtils.isEmpty(stateStr)) {
                        stateObj = new JSONObject();
                    } else {
                        stateObj = new JSONObject(stateStr);
                    }

                    for (int i = 0; i < cmdArray.length(); i++) {
                        JSONObject cmdObj = cmdArray.optJSONObject(i);

                        if (cmdObj != null) {
                            String newCmd = cmdObj.optString("command");
                            JSONObject newDataObj = cmdObj.optJSONObject("data");
                            if (!TextUtils.isEmpty(newCmd) && newDataObj != null) {
                                stateObj.put(newCmd, newDataObj);
                            }
                        }
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("state_data", stateObj.toString());
                    cv.putNull("error_data");

                    cr.update(zwaveDeviceUri, cv,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{deviceId, String.valueOf(nodeId)});

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Reconciles the stored node rows with the controller's node list, then fills in missing
     * details. The first pass handles each listed id above 1: it inserts a bare row for a new id,
     * or requests protocol info, command classes and names, plus manufacturer info, for an
     * existing row that lacks them. Each such id is also added to an exclusion list for the
     * delete. After a 3-second pause, a second pass rescans all rows and requests details again
     * for any that are still incomplete. Finally it asks for network info.
     */
    private static void processNodeList(@NonNull String deviceId, @NonNull JSONArray nodeArray) {

        ContentResolver cr = App.getInstance().getContentResolver();
        // Example: nodeIds [1, 4, 7] build "device_id_fkey = ? AND _id != ? AND _id != ?" with
        // args [deviceId, "4", "7"]. Every stored row for this controller except 4 and 7 is
        // deleted, including a row with _id 1, because ids 0 and 1 are never added to the keep
        // list.
        StringBuilder where = new StringBuilder("device_id_fkey = ?");
        List<String> args = new ArrayList<>();
        args.add(deviceId);
        for (int i = 0; i < nodeArray.length(); i++) {
            int nodeId = nodeArray.optInt(i, 0);
            if (nodeId > 1) {
                args.add(String.valueOf(nodeId));
                where.append(" AND _id != ?");

                String[] projection = new String[]{"_id",
                        "basic_type",
                        "generic_type",
                        "specific_type",
                        "command_data",
                        "manuf_info"};

                Cursor c = cr.query(ZWaveDevicesTable.CONTENT_URI, projection,
                        "device_id_fkey = ? AND _id = ?",
                        new String[]{deviceId, String.valueOf(nodeId)}, null);
                // An existing row with empty type fields or empty command_data triggers the three
                // detail requests. Manufacturer info is requested separately, so a node that only
                // lacks manuf_info costs one 250 ms request.
                if (c != null && c.getCount() != 0) {
                    if (c.moveToFirst()) {
                        String basicType = c.getString(
                                c.getColumnIndexOrThrow("basic_type"));
                        String genericType = c.getString(
                                c.getColumnIndexOrThrow("generic_type"));
                        String specificType = c.getString(
                                c.getColumnIndexOrThrow("specific_type"));
                        String manufInfo = c.getString(
                                c.getColumnIndexOrThrow("manuf_info"));

                        String commandClasses = c.getString(
                                c.getColumnIndexOrThrow("command_data"));
                        if (TextUtils.isEmpty(basicType) ||
                                TextUtils.isEmpty(genericType) ||
                                TextUtils.isEmpty(specificType) ||
                                TextUtils.isEmpty(commandClasses)) {
                            getNodeDetails(deviceId, nodeId);
                        }

                        if (TextUtils.isEmpty(manufInfo)) {
                            HelixRequest.requestZwaveManufacturerInfo(deviceId, nodeId);
                            SystemClock.sleep(250);
                        }
                    }
                } else {
                    // New nodes get a row with just the keys. Their details are not requested in
                    // this pass, but their empty fields make the second pass request them.
                    ContentValues cv = new ContentValues();
                    cv.put("device_id_fkey", deviceId);
                    cv.put("_id", nodeId);
                    cr.insert(ZWaveDevicesTable.CONTENT_URI, cv);
                }
                if (c!= null) {
                    c.close();
                }
            }
        }
        // args always starts with deviceId, so the delete runs on every call. If every listed id
        // is 0 or 1, the selection is just the device filter, and all node rows of this controller
        // are removed.
        if (!args.isEmpty()) {
            String[] toDel = new String[args.size()];
            args.toArray(toDel);
            cr.delete(ZWaveDevicesTable.CONTENT_URI, where.toString(), toDel);
        }

        // The rescan starts only after this pause. Rows completed by responses that arrived in the
        // meantime are skipped; any still incomplete get getNodeDetails plus an extra second.
        // Example: a list of two new nodes costs 3000 ms here and then 2 × (750 + 1000) ms in the
        // loop, about 6.5 s of blocking.
        SystemClock.sleep(3000);

        String[] projection = new String[]{"_id",
                "basic_type",
                "generic_type",
                "specific_type",
                "command_data"};

        Cursor c = cr.query(ZWaveDevicesTable.CONTENT_URI, projection,
                "device_id_fkey = ?", new String[]{deviceId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int nodeId = c.getInt(c.getColumnIndexOrThrow("_id"));

                    String basicType = c.getString(
                            c.getColumnIndexOrThrow("basic_type"));
                    String genericType = c.getString(
                            c.getColumnIndexOrThrow("generic_type"));
                    String specificType = c.getString(
                            c.getColumnIndexOrThrow("specific_type"));

                    String commandClasses = c.getString(
                            c.getColumnIndexOrThrow("command_data"));
                    if (TextUtils.isEmpty(basicType) ||
                            TextUtils.isEmpty(genericType) ||
                            TextUtils.isEmpty(specificType) ||
                            TextUtils.isEmpty(commandClasses)) {
                        getNodeDetails(deviceId, nodeId);
                        SystemClock.sleep(1000);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        // The getNetworkInfo response updates the controller's HelixesTable row through the
        // matching case in processZwaveMessage.
        HelixRequest.requestZwaveNetworkInfo(deviceId);
    }

    /**
     * Stores the node's name from nodeNameChar and clears error_data. An empty name changes
     * nothing, so a stored friendly_name is never blanked by an empty report.
     */
    private static void processNodeNaming(@NonNull String deviceId, int nodeId,
                                          @NonNull JSONObject nodeNamingObj) {
        String friendlyName = nodeNamingObj.optString("nodeNameChar");
        if (TextUtils.isEmpty(friendlyName)) return;

        ContentValues cv = new ContentValues();

        cv.put("friendly_name", friendlyName);
        cv.putNull("error_data");

        ContentResolver cr = App.getInstance().getContentResolver();
        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        cr.update(zwaveNodeUri, cv,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * Derives lock state from a notification report. It proceeds only when the node's resolved URI
     * is, by reference, ZWaveDevicesTable.CONTENT_URI_LOCKS; other nodes are ignored. Only v1Alarm
     * notifications are used. After the state handling, a door-lock notification broadcast is sent
     * whenever v1Alarm is an object, even if no lock state could be derived.
     */
    private static void processNotificationData(@NonNull String deviceId, int nodeId,
                                               int channelNumber,
                                               @NonNull JSONObject notificationData) {
        ContentResolver cr = App.getInstance().getContentResolver();
        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        if (zwaveNodeUri != ZWaveDevicesTable.CONTENT_URI_LOCKS) return;

        if (notificationData.has("v1Alarm")) {
            JSONObject lockObj = notificationData.optJSONObject("v1Alarm");
            if (lockObj == null) return;

            String lockState = lockObj.optString("type");
            int lockType = -1;
            // A numeric or empty type is read as an int (missing gives -1) and mapped through
            // ZWaveResponseUtil.getLockState. A textual type keeps lockType at -1, so the
            // broadcast then carries -1.
            if (TextUtils.isEmpty(lockState) || TextUtils.isDigitsOnly(lockState)) {
                lockType = lockObj.optInt("type", -1);
                lockState = ZWaveResponseUtil.getLockState(lockType);
            } else {
                // "unlock" must be tested before "lock" because every string ending in "unlock"
                // also ends in "lock". A text type matching none of the three suffixes is stored
                // as the mode unchanged.
                if (lockState.endsWith("unlock")) {
                    lockState = "unsecured";
                } else if (lockState.endsWith("lock")) {
                    lockState = "secured";
                } else if (lockState.endsWith("jammed")) {
                    lockState = "jammed";
                }
            }
            if (!TextUtils.isEmpty(lockState)) {
                // A synthetic doorLockOperationReport is built so the derived mode is stored
                // through the same path as a doorLockGet response.
                JSONObject dataObj = new JSONObject();
                JSONObject lockStateObj = new JSONObject();
                try {
                    lockStateObj.put("currentDoorLockMode", lockState);
                    dataObj.put("commandClass", "doorLock");
                    dataObj.put("command", "doorLockOperationReport");
                    dataObj.put("data", lockStateObj);
                    ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber, dataObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_NODE_ID", nodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", lockType);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Stores a node's basic, generic and specific device types and clears error_data. The target
     * URI is chosen from the reported generic and specific types rather than from the existing
     * row. Missing fields become empty strings, which processNodeList treats as incomplete, so it
     * requests the details again.
     */
    private static void processProtocolInfo(@NonNull String deviceId, int nodeId,
                                                 @NonNull JSONObject nodeProtocolObj) {

        String basicDeviceType = nodeProtocolObj.optString("basicDeviceType");
        String genericDeviceType = nodeProtocolObj.optString("genericDeviceType");
        String specificDeviceType = nodeProtocolObj.optString("specificDeviceType");

        ContentValues cv = new ContentValues();

        cv.put("basic_type", basicDeviceType);
        cv.put("generic_type", genericDeviceType);
        cv.put("specific_type", specificDeviceType);
        cv.putNull("error_data");

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(genericDeviceType, specificDeviceType);
        App.getInstance().getContentResolver().update(zwaveNodeUri, cv,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * Removes the multichannel row whose _id is the channel number. It is used when an endpoint
     * reports nodeNotFound.
     */
    private static void processRemoveChannel(@NonNull String deviceId, int nodeId, int channelNumber) {
        App.getInstance().getContentResolver().delete(ZWaveMultiChannelInfoTable.CONTENT_URI,
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)});
    }

    /**
     * Merges a binary sensor report for one endpoint into its state_data under
     * "sensorBinaryReport", keyed by sensorType. The sensorType field is removed from the caller's
     * data object before storing. Example: data {"sensorType":"motion","value":true} yields
     * {"sensorBinaryReport":{"motion":{"value":true}}}. A later "door" report adds a second key,
     * and a later "motion" report replaces the first.
     */
    private static void processSensorBinaryChannelReport(@NonNull String deviceId, int nodeId,
                                                         int channelNumber,
                                                         @NonNull JSONObject messageObj) {
        ContentResolver cr = App.getInstance().getContentResolver();
        Cursor c = cr.query(ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateDataStr = c.getString(c.getColumnIndexOrThrow(
                        "state_data"));
                JSONObject stateDataObj;
                try {
                    if (TextUtils.isEmpty(stateDataStr)) {
                        stateDataObj = new JSONObject();
                    } else {
                        stateDataObj = new JSONObject(stateDataStr);
                    }

                    JSONObject sensorReportObj = stateDataObj.optJSONObject("sensorBinaryReport");
                    if (sensorReportObj == null) {
                        sensorReportObj = new JSONObject();
                    }

                    JSONObject messageDataObj = messageObj.optJSONObject("data");
                    if (messageDataObj != null) {
                        String sensorType = messageDataObj.optString("sensorType");

                        // A report without sensorType is dropped, since there would be no key to
                        // store it under.
                        if (TextUtils.isEmpty(sensorType)) return;
                        messageDataObj.remove("sensorType");

                        sensorReportObj.put(sensorType, messageDataObj);
                        stateDataObj.put("sensorBinaryReport", sensorReportObj);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", stateDataObj.toString());
                        cv.putNull("error_data");
                        cr.update(ZWaveMultiChannelInfoTable.CONTENT_URI, cv,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * A positive channel goes to the endpoint variant. Otherwise the same keyed merge is applied
     * to the node row's state_data, and error_data is cleared.
     */
    private static void processSensorBinaryReport(@NonNull String deviceId, int nodeId,
                                                  int channelNumber,
                                                  @NonNull JSONObject messageObj) {

        if (channelNumber > 0) {
            processSensorBinaryChannelReport(deviceId, nodeId, channelNumber, messageObj);
            return;
        }

        ContentResolver cr = App.getInstance().getContentResolver();
        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateDataStr = c.getString(c.getColumnIndexOrThrow(
                        "state_data"));
                JSONObject stateDataObj;
                try {
                    if (TextUtils.isEmpty(stateDataStr)) {
                        stateDataObj = new JSONObject();
                    } else {
                        stateDataObj = new JSONObject(stateDataStr);
                    }

                    JSONObject sensorReportObj = stateDataObj.optJSONObject("sensorBinaryReport");
                    if (sensorReportObj == null) {
                        sensorReportObj = new JSONObject();
                    }

                    JSONObject messageDataObj = messageObj.optJSONObject("data");
                    if (messageDataObj != null) {
                        String sensorType = messageDataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)) return;
                        messageDataObj.remove("sensorType");

                        sensorReportObj.put(sensorType, messageDataObj);
                        stateDataObj.put("sensorBinaryReport", sensorReportObj);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", stateDataObj.toString());
                        cv.putNull("error_data");
                        cr.update(zwaveNodeUri, cv,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Same keyed merge as processSensorBinaryChannelReport, but under "sensorMultilevelReport". A
     * reading therefore replaces only the entry for its own sensorType.
     */
    private static void processSensorMultiLevelChannelReport(@NonNull String deviceId, int nodeId,
                                                             int channelNumber,
                                                             @NonNull JSONObject messageObj) {
        ContentResolver cr = App.getInstance().getContentResolver();
        Cursor c = cr.query(ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateDataStr = c.getString(c.getColumnIndexOrThrow(
                        "state_data"));
                JSONObject stateDataObj;
                try {
                    if (TextUtils.isEmpty(stateDataStr)) {
                        stateDataObj = new JSONObject();
                    } else {
                        stateDataObj = new JSONObject(stateDataStr);
                    }

                    JSONObject sensorReportObj = stateDataObj.optJSONObject("sensorMultilevelReport");
                    if (sensorReportObj == null) {
                        sensorReportObj = new JSONObject();
                    }

                    JSONObject messageDataObj = messageObj.optJSONObject("data");
                    if (messageDataObj != null) {
                        String sensorType = messageDataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)) return;
                        messageDataObj.remove("sensorType");

                        sensorReportObj.put(sensorType, messageDataObj);
                        stateDataObj.put("sensorMultilevelReport", sensorReportObj);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", stateDataObj.toString());
                        cv.putNull("error_data");
                        cr.update(ZWaveMultiChannelInfoTable.CONTENT_URI, cv,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Keeps per-sensorType supported scales for one endpoint in static_state_data under
     * "sensorMultilevelSupportedScaleReport". Capability data stays separate from the live
     * readings in state_data.
     */
    private static void processSensorMultiLevelChannelScaleReport(@NonNull String deviceId,
                                                                  int nodeId, int channelNumber,
                                                                  @NonNull JSONObject messageObj) {
        ContentResolver cr = App.getInstance().getContentResolver();
        Cursor c = cr.query(ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"static_state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String staticStateDataStr = c.getString(c.getColumnIndexOrThrow(
                        "static_state_data"));
                JSONObject staticStateDataObj;
                try {
                    if (TextUtils.isEmpty(staticStateDataStr)) {
                        staticStateDataObj = new JSONObject();
                    } else {
                        staticStateDataObj = new JSONObject(staticStateDataStr);
                    }

                    JSONObject sensorReportObj = staticStateDataObj.optJSONObject("sensorMultilevelSupportedScaleReport");
                    if (sensorReportObj == null) {
                        sensorReportObj = new JSONObject();
                    }

                    JSONObject messageDataObj = messageObj.optJSONObject("data");
                    if (messageDataObj != null) {
                        String sensorType = messageDataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)) return;
                        messageDataObj.remove("sensorType");

                        sensorReportObj.put(sensorType, messageDataObj);
                        staticStateDataObj.put("sensorMultilevelSupportedScaleReport", sensorReportObj);

                        ContentValues cv = new ContentValues();
                        cv.put("static_state_data", staticStateDataObj.toString());
                        cv.putNull("error_data");
                        cr.update(ZWaveMultiChannelInfoTable.CONTENT_URI, cv,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelNumber)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Used by sensorMultilevelReport and by the temperatureGet cases after renaming. Each
     * sensorType keeps its latest reading on the node, or on the endpoint when channelNumber is
     * positive.
     */
    private static void processSensorMultiLevelReport(
            @NonNull String deviceId, int nodeId, int channelNumber,
            @NonNull JSONObject messageObj) {

        if (channelNumber > 0) {
            processSensorMultiLevelChannelReport(deviceId, nodeId, channelNumber, messageObj);
            return;
        }

        ContentResolver cr = App.getInstance().getContentResolver();
        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateDataStr = c.getString(c.getColumnIndexOrThrow(
                        "state_data"));
                JSONObject stateDataObj;
                try {
                    if (TextUtils.isEmpty(stateDataStr)) {
                        stateDataObj = new JSONObject();
                    } else {
                        stateDataObj = new JSONObject(stateDataStr);
                    }

                    JSONObject sensorReportObj = stateDataObj.optJSONObject("sensorMultilevelReport");
                    if (sensorReportObj == null) {
                        sensorReportObj = new JSONObject();
                    }

                    JSONObject messageDataObj = messageObj.optJSONObject("data");
                    if (messageDataObj != null) {
                        String sensorType = messageDataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)) return;
                        messageDataObj.remove("sensorType");

                        sensorReportObj.put(sensorType, messageDataObj);
                        stateDataObj.put("sensorMultilevelReport", sensorReportObj);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", stateDataObj.toString());
                        cv.putNull("error_data");
                        cr.update(zwaveNodeUri, cv,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Root-node counterpart of processSensorMultiLevelChannelScaleReport, reached from
     * generalGetValue and from the sensorMultilevelSupportedScaleGet case.
     */
    private static void processSensorMultilevelSupportedScaleReport(
            @NonNull String deviceId, int nodeId, int channelNumber,
            @NonNull JSONObject messageObj) {

        if (channelNumber > 0) {
            processSensorMultiLevelChannelScaleReport(deviceId, nodeId, channelNumber, messageObj);
            return;
        }

        ContentResolver cr = App.getInstance().getContentResolver();
        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"static_state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String staticStateDataStr = c.getString(c.getColumnIndexOrThrow(
                        "static_state_data"));
                JSONObject staticStateDataObj;
                try {
                    if (TextUtils.isEmpty(staticStateDataStr)) {
                        staticStateDataObj = new JSONObject();
                    } else {
                        staticStateDataObj = new JSONObject(staticStateDataStr);
                    }

                    JSONObject sensorReportObj = staticStateDataObj.optJSONObject("sensorMultilevelSupportedScaleReport");
                    if (sensorReportObj == null) {
                        sensorReportObj = new JSONObject();
                    }

                    JSONObject messageDataObj = messageObj.optJSONObject("data");
                    if (messageDataObj != null) {
                        String sensorType = messageDataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)) return;
                        messageDataObj.remove("sensorType");

                        sensorReportObj.put(sensorType, messageDataObj);
                        staticStateDataObj.put("sensorMultilevelSupportedScaleReport", sensorReportObj);

                        ContentValues cv = new ContentValues();
                        cv.put("static_state_data", staticStateDataObj.toString());
                        cv.putNull("error_data");
                        cr.update(zwaveNodeUri, cv,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Recasts a binary switch report as a basicReport so it is stored like basic state.
     * currentValue "off" or missing becomes 0, and any other value becomes 255. Example: "on"
     * gives 255, and so does a numeric 0 sent as a number, since its string form is not "off".
     * currentUnknown is set to false.
     */
    private static void processSwitchBinaryReport(
            @NonNull String deviceId, int nodeId, int channelNumber,
            @NonNull JSONObject messageObj) {

        try {
            messageObj.remove("cmd");
            messageObj.put("commandClass", "basic");
            messageObj.put("command", "basicReport");

            JSONObject dataObj = messageObj.optJSONObject("data");
            if (dataObj == null) return;

            String currentValueStr = dataObj.optString("currentValue", "off");
            if (currentValueStr.equals("off")) {
                dataObj.put("currentValue", 0);
            } else {
                dataObj.put("currentValue", 255);
            }
            dataObj.put("currentUnknown", false);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber,
                    messageObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores colour levels only for the root node: any positive channel is ignored. Each
     * colorComponentId maps to its currentValue (0 when missing) under
     * state_data.switchColorReport. In the same update, desired_state_data is replaced with the
     * text returned by ZWaveResponseUtil.updateDesiredStateElement for "switchColorReport".
     */
    private static void processSwitchColorReport(
            @NonNull String deviceId, int nodeId, int channelNumber,
            @NonNull JSONObject messageObj) {

        if (channelNumber > 0) return;

        ContentResolver cr = App.getInstance().getContentResolver();

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateDataStr = c.getString(c.getColumnIndexOrThrow(
                        "state_data"));
                JSONObject stateDataObj;
                try {
                    if (TextUtils.isEmpty(stateDataStr)) {
                        stateDataObj = new JSONObject();
                    } else {
                        stateDataObj = new JSONObject(stateDataStr);
                    }

                    JSONObject sensorReportObj = stateDataObj.optJSONObject("switchColorReport");
                    if (sensorReportObj == null) {
                        sensorReportObj = new JSONObject();
                    }

                    JSONObject messageDataObj = messageObj.optJSONObject("data");
                    if (messageDataObj != null) {
                        String colorComponentIdStr = messageDataObj.optString("colorComponentId");
                        int currentValue = messageDataObj.optInt("currentValue");

                        if (TextUtils.isEmpty(colorComponentIdStr)) return;

                        String desiredStateDataStr = ZWaveResponseUtil.updateDesiredStateElement(
                                deviceId, nodeId, channelNumber, "switchColorReport");

                        sensorReportObj.put(colorComponentIdStr, currentValue);
                        stateDataObj.put("switchColorReport", sensorReportObj);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", stateDataObj.toString());
                        cv.putNull("error_data");
                        cv.put("desired_state_data", desiredStateDataStr);
                        cr.update(zwaveNodeUri, cv,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Recasts a multilevel switch report as a basicReport without converting currentValue, so the
     * level passes through as reported.
     */
    private static void processSwitchMultilevelReport(
            @NonNull String deviceId, int nodeId, int channelNumber,
            @NonNull JSONObject messageObj) {

        try {
            messageObj.remove("cmd");
            messageObj.put("commandClass", "basic");
            messageObj.put("command", "basicReport");

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber,
                    messageObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one lock user slot and signals the outcome. Reports without userIdentifier, or with
     * an empty or reservedByAdministrator status, are ignored. The slot is then upserted by
     * device, node and user_id. Example: status "availableNotSet" that still carries code "1234"
     * matches neither of the first two branches nor the third, so it reaches the last one: the
     * code is stored as empty and the broadcast carries type 33.
     */
    private static void processUserCodeReport(@NonNull String deviceId, int nodeId,
                                              @NonNull JSONObject messageData) {
        int userId = messageData.optInt("userIdentifier", -1);
        if (userId == -1) return;

        String userStatus = messageData.optString("userIdStatus");
        if (TextUtils.isEmpty(userStatus) || userStatus.equals("reservedByAdministrator")) return;

        String userCode = messageData.optString("userCode");
        ContentValues cv = new ContentValues();
        cv.put("user_status", userStatus);
        // Only an occupied slot with a code keeps the code. Every other branch stores an empty
        // string, so a stored code is cleared when the slot is no longer reported as occupied with
        // one.
        if (!TextUtils.isEmpty(userCode) && userStatus.equals("occupied")) {
            cv.put("user_code", userCode);

            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_NODE_ID", nodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", 112);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        } else if (TextUtils.isEmpty(userCode) && userStatus.equals("availableNotSet")) {
            cv.put("user_code", "");
            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_NODE_ID", nodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", 113);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        } else if (TextUtils.isEmpty(userCode) && userStatus.equals("occupied")) {
            cv.put("user_code", "");
            HelixRequest.requestZwaveDoorLockUserCode(deviceId, nodeId, userId);
        } else {
            cv.put("user_code", "");
            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_NODE_ID", nodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", 33);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        }

        ContentResolver cr = App.getInstance().getContentResolver();
        int rowsUpdated = cr.update(ZWaveDeviceUserCodesTable.CONTENT_URI, cv,
                "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(userId)});
        // The key columns are added only when no row was updated, so the insert creates the slot
        // and the update path never rewrites keys.
        if (rowsUpdated == 0) {
            cv.put("user_id", userId);
            cv.put("device_id_fkey", deviceId);
            cv.put("zwave_node_id_fkey", nodeId);
            cr.insert(ZWaveDeviceUserCodesTable.CONTENT_URI, cv);
        }
    }

    /**
     * Keeps per-command-class version data in the node's static_state_data under
     * "versionCommandClassReport", keyed by requestedCommandClass. The key field is removed from
     * the stored value. Reports for different classes accumulate, and a repeat replaces the
     * earlier entry for that class.
     */
    private static void processVersionCommandClassReport(
            @NonNull String deviceId, int nodeId,
            @NonNull JSONObject messageObj) {

        ContentResolver cr = App.getInstance().getContentResolver();
        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"static_state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String staticStateDataStr = c.getString(c.getColumnIndexOrThrow(
                        "static_state_data"));
                JSONObject staticStateDataObj;
                try {
                    if (TextUtils.isEmpty(staticStateDataStr)) {
                        staticStateDataObj = new JSONObject();
                    } else {
                        staticStateDataObj = new JSONObject(staticStateDataStr);
                    }

                    JSONObject versionReportObj = staticStateDataObj.optJSONObject("versionCommandClassReport");
                    if (versionReportObj == null) {
                        versionReportObj = new JSONObject();
                    }

                    JSONObject messageDataObj = messageObj.optJSONObject("data");
                    if (messageDataObj != null) {
                        String reportedCommandClassStr = messageDataObj.optString("requestedCommandClass");

                        if (TextUtils.isEmpty(reportedCommandClassStr)) return;
                        messageDataObj.remove("requestedCommandClass");

                        versionReportObj.put(reportedCommandClassStr, messageDataObj);
                        staticStateDataObj.put("versionCommandClassReport", versionReportObj);

                        ContentValues cv = new ContentValues();
                        cv.put("static_state_data", staticStateDataObj.toString());
                        cv.putNull("error_data");
                        cr.update(zwaveNodeUri, cv,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Entry point for one Z-Wave message from the controller deviceId. A missing message, cmd or
     * status returns at once. channelNumber defaults to 0, meaning the root node. Most data cases
     * ignore nodeId 0 and 1. They rename the message's commandClass/command to the report name the
     * storage helpers expect and send any errorType to handleCmdError. Unknown commands fall
     * through to default and do nothing.
     */
    public static void processZwaveMessage(@NonNull String deviceId, @Nullable JSONObject messageObj) {
        if (messageObj == null) return;

        String cmd = messageObj.optString("cmd");
        int channelNumber = messageObj.optInt("channelNumber", 0);
        if (TextUtils.isEmpty(cmd)) return;

        String status = messageObj.optString("status");
        if (TextUtils.isEmpty(status)) return;

        switch (cmd) {
            // Inclusion and learn-mode commands share one intent that already carries
            // EXTRA_DEVICE_ID. Each status sets its own action and broadcasts it; statuses not
            // listed send nothing.
            case "addDevice":
            case "controllerLearnModeClassic":
            case "controllerLearnModeNwi":
            case "replaceFailedNode":
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.getInstance());
                Intent intent = new Intent();
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                switch (status) {
                    case "inProgressS2Learn":
                        intent.setAction("ACTION_ZWAVE_IN_PROG_S2_LEARN");
                        lbm.sendBroadcast(intent);
                        break;

                    case "inProgress":
                        intent.setAction("ACTION_ZWAVE_IN_PROG");
                        lbm.sendBroadcast(intent);
                        break;

                    case "inProgressS0Warning":
                        intent.setAction("ACTION_ZWAVE_IN_PROG_S0_WARN");
                        lbm.sendBroadcast(intent);
                        break;

                    // Without a data object the intent gets an empty DSK ("[]"), dskLen 0 and mode
                    // false. With data but mode false, no "dsk" extra is added at all.
                    case "waitingS2Dsk":
                        intent.setAction("ACTION_ZWAVE_WAITING_S2_DSK");
                        JSONObject waitingObj = messageObj.optJSONObject("data");
                        if (waitingObj == null) {
                            intent.putExtra("dskLen", 0);
                            intent.putExtra("mode", false);
                            intent.putExtra("dsk", "[]");
                        } else {
                            boolean mode = waitingObj.optBoolean("mode", false);
                            intent.putExtra("dskLen", waitingObj.optInt("dskLen", 0));
                            intent.putExtra("mode", mode);
                            if (mode) {
                                JSONArray dskArr = waitingObj.optJSONArray("dsk");
                                if (dskArr != null) {
                                    StringBuilder dskStrBld = new StringBuilder();
                                    // Each pair of bytes becomes one five-digit decimal group.
                                    // Example: [0x12, 0x34, 0xAB, 0xCD] gives "1234" → 4660 →
                                    // "04660" and "ABCD" → 43981 → "43981", joined as
                                    // "04660-43981". The & 0xFF keeps each value to one byte. An
                                    // odd length pairs the last byte with 0, because optInt past
                                    // the end returns 0.
                                    for (byte i = 0; i < dskArr.length(); i += 2) {
                                        if (dskStrBld.length() > 0) dskStrBld.append("-");
                                        dskStrBld.append(String.format("%05d",
                                                Integer.parseInt(String.format("%02X", (dskArr.optInt(i) & 0xFF)) +
                                                        String.format("%02X", (dskArr.optInt(i + 1) & 0xFF)), 16)));
                                    }
                                    intent.putExtra("dsk", dskStrBld.toString());
                                }
                            }
                        }
                        lbm.sendBroadcast(intent);
                        break;

                    case "inProgressS2Dsk":
                        intent.setAction("ACTION_ZWAVE_IN_PROG_S2_DSK");
                        JSONObject inProgressData = messageObj.optJSONObject("data");
                        if (inProgressData == null) {
                            intent.putExtra("dskLen", 0);
                            intent.putExtra("dsk", "[]");
                        } else {
                            JSONArray dskArr = inProgressData.optJSONArray("dsk");
                            // If data is present but has no dsk array, the case breaks without
                            // broadcasting. dskLen falls back to the array's length, and an empty
                            // array leaves the dsk extra unset.
                            if (dskArr == null) break;
                            intent.putExtra("dskLen", inProgressData.optInt("dskLen", dskArr.length()));
                            if (dskArr.length() > 0) {
                                StringBuilder dskStrBld = new StringBuilder();
                                for (byte i = 0; i < dskArr.length(); i += 2) {
                                    if (dskStrBld.length() > 0) dskStrBld.append("-");
                                    dskStrBld.append(String.format("%05d",
                                            Integer.parseInt(String.format("%02X", (dskArr.optInt(i) & 0xFF)) +
                                                    String.format("%02X", (dskArr.optInt(i + 1) & 0xFF)), 16)));
                                }
                                intent.putExtra("dsk", dskStrBld.toString());
                            }
                        }
                        lbm.sendBroadcast(intent);
                        break;

                    case "waiting":
                        intent.setAction("ACTION_ZWAVE_WAITING");
                        lbm.sendBroadcast(intent);
                        break;

                    case "canceled":
                        intent.setAction("ACTION_ZWAVE_CANCELED");
                        lbm.sendBroadcast(intent);
                        break;

                    case "failed":
                    case "error":
                        intent.setAction("ACTION_ZWAVE_FAILED");
                        lbm.sendBroadcast(intent);
                        break;

                    // nodeId is 0 when absent. addDevice without a data object returns before the
                    // COMPLETE broadcast. replaceFailedNode records the node with an empty info
                    // object. Classic learn mode wipes this controller's node rows before asking
                    // for the node list. Any other command here only requests the list; the
                    // nodeList case then rebuilds the rows.
                    case "complete":
                    case "data":
                        int nodeId = messageObj.optInt("nodeId");
                        if (cmd.equals("addDevice")) {
                            JSONObject deviceObj = messageObj.optJSONObject("data");
                            if (deviceObj == null) return;

                            ZWaveResponseUtil.processAddedDevice(deviceId, nodeId, deviceObj);
                        } else if (cmd.equals("replaceFailedNode")) {
                            ZWaveResponseUtil.processAddedDevice(deviceId, nodeId,
                                    new JSONObject());
                        } else if (cmd.equals("controllerLearnModeClassic")) {
                            App.getInstance().getContentResolver().delete(
                                    ZWaveDevicesTable.CONTENT_URI,
                                    "device_id_fkey = ?",
                                    new String[]{deviceId});
                            HelixRequest.requestZwaveNodes(deviceId);
                        } else {
                            HelixRequest.requestZwaveNodes(deviceId);
                        }
                        intent.setAction("ACTION_ZWAVE_COMPLETE");
                        intent.putExtra("EXTRA_NODE_ID", nodeId);
                        lbm.sendBroadcast(intent);
                        break;
                }
                break;

            // Only a "complete" status, in any letter case, deletes the node row. Other statuses
            // and node ids 0 or 1 do nothing. Unlike removeDevice, scene triggers and actions are
            // left alone.
            case "removeFailedNode":
                int nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equalsIgnoreCase("complete")) {
                    ContentResolver cr = App.getInstance().getContentResolver();
                    Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
                    cr.delete(zwaveNodeUri,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{deviceId, String.valueOf(nodeId)});
                }
                break;

            // Exclusion commands reuse the lbm and intent variables declared in the inclusion
            // case. Their status set is smaller: there are no S0/S2 progress states.
            case "removeDevice":
            case "controllerLearnModeNwe":
                lbm = LocalBroadcastManager.getInstance(App.getInstance());
                intent = new Intent();
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                switch (status) {
                    case "inProgress":
                        intent.setAction("ACTION_ZWAVE_IN_PROG");
                        lbm.sendBroadcast(intent);
                        break;

                    case "waiting":
                        intent.setAction("ACTION_ZWAVE_WAITING");
                        lbm.sendBroadcast(intent);
                        break;

                    case "canceled":
                        intent.setAction("ACTION_ZWAVE_CANCELED");
                        lbm.sendBroadcast(intent);
                        break;

                    case "failed":
                    case "error":
                        intent.setAction("ACTION_ZWAVE_FAILED");
                        lbm.sendBroadcast(intent);
                        break;

                    case "complete":
                    case "data":
                        ContentResolver cr = App.getInstance().getContentResolver();
                        // Completing NWE learn mode wipes this controller's node rows and leaves
                        // the inner switch without a COMPLETE broadcast.
                        if (cmd.equals("controllerLearnModeNwe")) {
                            cr.delete(ZWaveDevicesTable.CONTENT_URI,
                                    "device_id_fkey = ?",
                                    new String[]{deviceId});
                            break;
                        }

                        // After the device is removed, the scene triggers and actions whose stored
                        // JSON text contains "nodeId":<id> are collected, and their deletion is
                        // requested from the hub. A COMPLETE broadcast follows.
                        nodeId = messageObj.optInt("nodeId");
                        ZWaveResponseUtil.processRemoveDevice(deviceId, nodeId);
                        // Remove triggers associated with the node.
                        Cursor c = cr.query(HelixSceneTriggersTable.CONTENT_URI,
                                new String[]{"_id"},
                                "device_id_fkey= ? AND trigger_type LIKE 'zw%' AND trigger_data LIKE '%\"nodeId\":"
                                        + nodeId + "%'",
                                new String[]{deviceId}, null);
                        if (c != null) {
                            JSONArray idsToDel = new JSONArray();
                            if (c.moveToFirst()) {
                                do {
                                    idsToDel.put(c.getInt(c.getColumnIndexOrThrow("_id")));
                                } while (c.moveToNext());
                            }
                            c.close();
                            if (idsToDel.length() > 0)
                                SharedWebSocket.getInstance().requestLocalSceneDeleteTriggers(deviceId, 255, idsToDel);
                        }

                        // Remove actions associated with the node.
                        c = cr.query(HelixSceneActionsTable.CONTENT_URI,
                                new String[]{"_id"},
                                "device_id_fkey= ? AND action_type LIKE 'zw%' AND action_data LIKE '%\"nodeId\":"
                                        + nodeId + "%'",
                                new String[]{deviceId}, null);
                        if (c != null) {
                            JSONArray idsToDel = new JSONArray();
                            if (c.moveToFirst()) {
                                do {
                                    idsToDel.put(c.getInt(c.getColumnIndexOrThrow("_id")));
                                } while (c.moveToNext());
                            }
                            c.close();
                            if (idsToDel.length() > 0)
                                HelixRequest.requestLocalSceneDeleteActions(deviceId, 255, idsToDel);
                        }
                        intent.setAction("ACTION_ZWAVE_COMPLETE");
                        intent.putExtra("EXTRA_NODE_ID", nodeId);
                        lbm.sendBroadcast(intent);
                        break;
                }
                break;

            // A completed hard reset asks the hub to delete all Z-Wave scene triggers and actions
            // before the broadcast. Node rows are not deleted in this case.
            case "hardReset":
                if (status.equals("complete")) {
                    deleteZwaveTriggersAndActions(deviceId);

                    lbm = LocalBroadcastManager.getInstance(App.getInstance());
                    intent = new Intent("ACTION_ZWAVE_RESET_COMPLETE");
                    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                    lbm.sendBroadcast(intent);
                }
                break;

            case "softReset":
                if (status.equals("complete")) {
                    lbm = LocalBroadcastManager.getInstance(App.getInstance());
                    intent = new Intent("ACTION_ZWAVE_RESET_COMPLETE");
                    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                    lbm.sendBroadcast(intent);
                }
                break;

            // Set requests only produce a COMPLETE broadcast with the node id. The stored state is
            // not changed here; later reports update it.
            case "generalSetValue":
                nodeId = messageObj.optInt("nodeId");
                if (status.equalsIgnoreCase("complete")) {
                    lbm = LocalBroadcastManager.getInstance(App.getInstance());
                    intent = new Intent("ACTION_ZWAVE_COMPLETE");
                    intent.putExtra("EXTRA_NODE_ID", nodeId);
                    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                    lbm.sendBroadcast(intent);
                }
                break;

            // Basic and switch responses with status "data" or "dataMultichannel" are stored as a
            // basicReport. An error is stored only for channel 0; errors for other channels are
            // dropped without a write.
            case "basicSet":
            case "basicGet":
            case "basicGetState":
            case "switchBinaryGet":
            case "switchBinaryGetState":
            case "switchBinarySet":
            case "switchMultilevelSet":
            case "switchMultilevelGetState":
            case "switchMultilevelGet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) return;

                if (status.equals("data") || status.equals("dataMultichannel")) {
                    JSONObject dataObj = messageObj.optJSONObject("data");
                    if (dataObj == null) return;

                    if (dataObj.has("errorType")) {
                        if (channelNumber == 0)
                            handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "basic");
                        messageObj.put("command", "basicReport");

                        // Value mapping: missing or "off" → 0, "on" → 255, anything else parsed as
                        // an integer, so "99" stays 99. A non-numeric string throws
                        // NumberFormatException, which the generic catch prints, and the report is
                        // not stored.
                        String currentValueStr = dataObj.optString("currentValue", "off");
                        if (currentValueStr.equals("off")) {
                            dataObj.put("currentValue", 0);
                        } else if (currentValueStr.equals("on")) {
                            dataObj.put("currentValue", 255);
                        } else {
                            dataObj.put("currentValue", Integer.parseInt(currentValueStr));
                        }
                        dataObj.put("currentUnknown", false);

                        ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber, messageObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Battery responses are stored as batteryReport state after the usual node-id and
            // errorType checks.
            case "batteryGet":
            case "batteryGetState":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "battery");
                        messageObj.put("command", "batteryReport");
                        ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Hands the nested report to processGeneralGetValue. nodeId 0 or 1 and negative
            // channels are skipped, and the status filter is applied inside the helper.
            case "generalGetValue":
                JSONObject dataObj = messageObj.optJSONObject("data");
                if (dataObj == null) break;

                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1 || channelNumber < 0) break;

                processGeneralGetValue(deviceId, nodeId, channelNumber, status, dataObj);
                break;

            // Both online-status commands are stored under the synthetic onlineStatusReport name,
            // so the latest answer from either replaces the other.
            case "checkOnlineStatus":
            case "getLastKnownOnlineStatus":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "onlineStatus");
                        messageObj.put("command", "onlineStatusReport");
                        ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Supported-sensor lists are capability data and go to static state, not live state.
            case "sensorMultilevelSupportedGet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "sensorMultilevel");
                        messageObj.put("command", "sensorMultilevelSupportedSensorReport");
                        ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Supported scales go to the local scale handler, which keys them by sensorType
            // instead of storing the whole report as one value.
            case "sensorMultilevelSupportedScaleGet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "sensorMultilevel");
                        messageObj.put("command", "sensorMultilevelSupportedScaleReport");
                        processSensorMultilevelSupportedScaleReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Protocol info has no errorType check; an error payload leaves the type fields empty,
            // so processNodeList asks again later.
            case "getProtocolInfo":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    processProtocolInfo(deviceId, nodeId, rspObj);
                }
                break;

            // The caps case passes the inner data object. The two endpoint-discovery cases below
            // pass the whole message, because their handlers read "data" themselves.
            case "multichannelCapsGet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data" );
                    if (rspObj == null) return;

                    processMultiChannelCapsGet(deviceId, nodeId, rspObj);
                }
                break;

            case "multichannelFindEndpoints":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data" );
                    if (rspObj == null) return;

                    processMultiChannelFindEndpoints(deviceId, nodeId, messageObj);
                }
                break;

            case "multichannelNumEndpointsGet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data" );
                    if (rspObj == null) return;

                    processMultiChannelNumEndpointsGet(deviceId, nodeId, messageObj);
                }
                break;

            // Network info is applied without checking status. Absent fields are written as 0 or
            // false on the controller's HelixesTable row.
            case "getNetworkInfo":
                dataObj = messageObj.optJSONObject("data");
                if (dataObj == null) return;

                ContentValues cv = new ContentValues();

                cv.put("zwave_node_id", dataObj.optInt("controllerNodeId"));
                cv.put("zwave_suc_id", dataObj.optInt("sucNodeId"));
                cv.put("zwave_secondary", dataObj.optBoolean("isSecondary"));
                cv.put("zwave_other_work", dataObj.optBoolean("otherNetwork"));
                cv.put("zwave_suc_present", dataObj.optBoolean("sucPresent"));
                cv.put("zwave_primary", dataObj.optBoolean("isPrimary"));
                cv.put("zwave_suc", dataObj.optBoolean("isSuc"));
                cv.put("zwave_no_nodes", dataObj.optBoolean("noNodes"));

                App.getInstance().getContentResolver().update(
                        Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), cv,
                        null, null);
                break;

            // Manufacturer info is stored as raw JSON text; processNodeList only checks whether
            // manuf_info is empty.
            case "getManufacturerInfo":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject infoObj = messageObj.optJSONObject("data");
                    if (infoObj == null) return;

                    if (infoObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    cv = new ContentValues();
                    cv.put("manuf_info", infoObj.toString());

                    ContentResolver cr = App.getInstance().getContentResolver();
                    cr.update(ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId), cv,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{deviceId, String.valueOf(nodeId)});
                }
                break;

            case "getS2Dsk":
                if (status.equals("data")) {
                    dataObj = messageObj.optJSONObject("data");
                    if (dataObj == null) return;

                    processGetS2Dsk(deviceId, dataObj);
                }
                break;

            case "getNodeCmdClasses":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data" );
                    if (rspObj == null) return;

                    processCommandClasses(deviceId, nodeId, rspObj);
                }
                break;

            // An empty or missing nodeIds array returns before processNodeList, so stored rows are
            // neither pruned nor refreshed.
            case "nodeList":
                dataObj = messageObj.optJSONObject("data");
                if (dataObj == null) return;

                JSONArray nodeArray = dataObj.optJSONArray("nodeIds");
                if (nodeArray == null || nodeArray.length() == 0) return;

                processNodeList(deviceId, nodeArray);
                break;

            // Only inProgress and complete produce broadcasts; other optimize statuses are
            // ignored.
            case "optimizeSingle":
            case "optimizeNetwork":
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.getInstance());
                intent = new Intent();
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                if (status.equals("inProgress")) {
                    intent.setAction("ACTION_ZWAVE_OPTIMIZE_IN_PROG");
                    localBroadcastManager.sendBroadcast(intent);
                } else if (status.equals("complete")) {
                    intent.setAction("ACTION_ZWAVE_OPTIMIZE_COMPLETE");
                    localBroadcastManager.sendBroadcast(intent);
                }
                break;

            // Temperature responses are recast as sensorMultilevelReport and merged per
            // sensorType, so they share storage with other multilevel sensor readings.
            case "temperatureGet":
            case "temperatureGetState":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "sensorMultilevel");
                        messageObj.put("command", "sensorMultilevelReport");
                        processSensorMultiLevelReport(deviceId, nodeId, channelNumber, messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Supported thermostat modes are capability data and go to static state.
            case "thermostatModeSupportedGet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "thermostatMode");
                        messageObj.put("command", "thermostatModeSupportedReport");
                        ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Get, Set and GetState responses all store the same thermostatModeReport state, so a
            // Set reply updates the stored mode directly.
            case "thermostatModeGet":
            case "thermostatModeSet":
            case "thermostatModeGetState":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "thermostatMode");
                        messageObj.put("command", "thermostatModeReport");
                        ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Fan-state answers are stored under thermostatFanStateReport.
            case "thermostatFanStateGet":
            case "thermostatFanStateGetState":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "thermostatFanState");
                        messageObj.put("command", "thermostatFanStateReport");

                        ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber, messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Supported setpoints are capability data and go to static state.
            case "thermostatSetpointSupportedGet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "thermostatSetpoint");
                        messageObj.put("command", "thermostatSetpointSupportedReport");
                        ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Heat, cool and generic setpoint replies, including Set, are all renamed
            // thermostatSetpointReport and handled by the dedicated setpoint helper rather than
            // the generic compound store.
            case "thermostatHeatSetpointGet":
            case "thermostatHeatSetpointGetState":
            case "thermostatCoolSetpointGet":
            case "thermostatCoolSetpointGetState":
            case "thermostatSetpointGet":
            case "thermostatSetpointGetState":
            case "thermostatSetpointSet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "thermostatSetpoint");
                        messageObj.put("command", "thermostatSetpointReport");

                        ZWaveResponseUtil.processThermostatSetpointReport(deviceId, nodeId,
                                channelNumber, messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Supported fan modes are capability data and go to static state.
            case "thermostatFanSupportedGet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "thermostatFanMode");
                        messageObj.put("command", "thermostatFanModeSupportedReport");
                        ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Fan-mode Get, Set and GetState replies all store thermostatFanModeReport state.
            case "thermostatFanModeGet":
            case "thermostatFanModeSet":
            case "thermostatFanModeGetState":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "thermostatFanMode");
                        messageObj.put("command", "thermostatFanModeReport");
                        ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Thermostat state commands are stored as thermostatOperatingStateReport.
            case "thermostatStateGet":
            case "thermostatStateGetState":
            case "thermostatStateSet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "thermostatOperatingState");
                        messageObj.put("command", "thermostatOperatingStateReport");
                        ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Door-lock replies are stored as doorLockOperationReport, the same shape that
            // processNotificationData builds from alarm notifications.
            case "doorLockGet":
            case "doorLockGetState":
            case "doorLockSet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "doorLock");
                        messageObj.put("command", "doorLockOperationReport");
                        ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // User-code replies are renamed userCodeReport and passed whole to
            // processGeneralGetValue with channel 0. Status "data" passes its startsWith check,
            // and its userCodeReport case then reads the message's "data" object.
            case "doorLockUserCodeGet":
            case "doorLockUserCodeSet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "userCode");
                        messageObj.put("command", "userCodeReport");
                        processGeneralGetValue(deviceId, nodeId, 0, status, messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Garage door replies are stored as barrierOperatorReport state.
            case "garageDoorGet":
            case "garageDoorGetState":
            case "garageDoorSet":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                if (status.equals("data")) {
                    JSONObject rspObj = messageObj.optJSONObject("data");
                    if (rspObj == null) return;

                    if (rspObj.has("errorType")) {
                        handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                        break;
                    }

                    try {
                        messageObj.remove("cmd");
                        messageObj.put("commandClass", "barrierOperator");
                        messageObj.put("command", "barrierOperatorReport");
                        ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, channelNumber,
                                messageObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // A message whose cmd itself is "failed" or "error" is treated as a node error only
            // when it names a node above 1 and carries a data object. handleCmdError then receives
            // the whole message.
            case "failed":
            case "error":
                nodeId = messageObj.optInt("nodeId", 0);
                if (nodeId <= 1) break;

                JSONObject rspObj = messageObj.optJSONObject("data");
                if (rspObj == null) return;

                handleCmdError(deviceId, nodeId, channelNumber, messageObj);
                break;

            default:
                break;
        }
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ZWaveResponse() {}

}
