/*
 * Turns a "device.signal.new" event into an in-app local broadcast that carries the device id, so
 * screens waiting for the device's first signal can react. Every other event name is ignored.
 */
package com.telvilix.network.remote.handlers;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;

import org.json.JSONObject;

/**
 * Events of the "event" channel. A new signal from a device, such as the comm test that activation
 * asks for, tells the app the device reaches the monitoring centre.
 */
public class EventResponse {

    public static void processEvent(JSONObject event) {
        if ("device.signal.new".equals(event.optString("name"))) {
            final Intent intent = new Intent("ACTION_WTP_ACTIVATED");
            // optString gives an empty string when deviceId is missing, so the extra is always
            // set.
            intent.putExtra("EXTRA_DEVICE_ID", event.optString("deviceId"));
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        }
    }
}
