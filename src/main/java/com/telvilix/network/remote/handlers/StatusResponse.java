/*
 * Applies a status event to the device's row. It needs a deviceId and a data object, copies only
 * the online and suspended flags the event carries, and skips the update when neither is present.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.DevicesTable;

import org.json.JSONObject;

/**
 * Events of the device.status channel: the device's online and suspended state.
 */
public class StatusResponse {

    public static void processEvent(JSONObject event) {
        final String deviceId = event.optString("deviceId");
        final JSONObject data = event.optJSONObject("data");
        if (TextUtils.isEmpty(deviceId) || data == null) {
            return;
        }
        final ContentValues values = new ContentValues();
        for (String key : new String[]{"online", "suspended"}) {
            // Absent keys stay out of the values, so an event with only "online" leaves the stored
            // suspended flag as it was.
            if (data.has(key)) {
                values.put(key, data.optBoolean(key));
            }
        }
        if (values.size() > 0) {
            App.getInstance().getContentResolver().update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), values, null, null);
        }
    }
}
