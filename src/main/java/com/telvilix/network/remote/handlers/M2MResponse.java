/*
 * Writes two server replies into the content provider: the camera list becomes a camera row keyed
 * by the device, and the event list becomes video clips of that device. Both parse a JSON object
 * with a "data" array and stop at the first JSONException. Entries after a malformed one are
 * dropped, while those before it stay written.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.VideoClipsTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cameras wired to a cellular (M2M) panel, and their recorded events as clips of the panel's
 * device.
 */
public class M2MResponse {

    /**
     * {"data":[{"serialNumber","name","hardwareId","online"}]} -> the device's camera row (one per
     * device), in the device's time zone.
     */
    public static void handleCamerasForDevice(String response, String imei, String deviceId, String timezone) {
        if (TextUtils.isEmpty(response)) return;
        ContentResolver cr = App.getInstance().getContentResolver();
        try {
            JSONArray cameras = new JSONObject(response).getJSONArray("data");
            for (int i = 0; i < cameras.length(); i++) {
                JSONObject camera = cameras.getJSONObject(i);
                ContentValues cv = new ContentValues();
                // getString throws when serialNumber is missing, which ends the loop through the
                // catch below.
                cv.put("serial_number", camera.getString("serialNumber"));
                cv.put("name", camera.optString("name"));
                cv.put("hardware_id", camera.optString("hardwareId"));
                cv.put("online", camera.optBoolean("online"));
                cv.put("timezone_id", timezone);
                cv.put("accountId", imei);
                // Updates the row found by the device id first and inserts only when no row
                // changed, adding the foreign key at that point; with two cameras in "data", the
                // second update rewrites the row the first one wrote.
                if (cr.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId), cv, null, null) == 0) {
                    cv.put("device_id_fkey", deviceId);
                    cr.insert(CamerasTable.CONTENT_URI, cv);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * {"data":[{"id","startTime","endTime","eventType","url","thumb"}]} -> clips from sinceMillis on.
     */
    public static void handleCameraEvents(String response, String serial, String deviceId, long sinceMillis) {
        if (TextUtils.isEmpty(response)) return;
        ContentResolver cr = App.getInstance().getContentResolver();
        try {
            JSONArray events = new JSONObject(response).getJSONArray("data");
            ArrayList<ContentValues> clips = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                // Events older than sinceMillis are skipped; a missing startTime reads as 0, so
                // such events are kept only when sinceMillis is 0 or less.
                if (event.optLong("startTime") < sinceMillis) continue;
                ContentValues cv = new ContentValues();
                cv.put("_id", event.getString("id"));
                cv.put("device_id_fkey", deviceId);
                cv.put("start_time", event.optLong("startTime"));
                cv.put("end_time", event.optLong("endTime"));
                cv.put("event_type", event.optString("eventType"));
                cv.put("url", event.optString("url"));
                // The one url serves as both the full and the medium link.
                cv.put("mediumUrl", event.optString("url"));
                cv.put("thumb", event.optString("thumb"));
                clips.add(cv);
            }
            cr.bulkInsert(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, "no_notice"), clips.toArray(new ContentValues[0]));
            // Sent after the insert, so observers of the device's clips read them once they are
            // stored; it is sent even when no clip passed the filter.
            cr.notifyChange(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, deviceId), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private M2MResponse() {
    }
}
