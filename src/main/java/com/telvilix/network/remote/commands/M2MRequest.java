/*
 * Builds the M2M camera paths under "/api/v1" and sends them through AlulaRequest.call with the
 * shared bearer token. Each call returns the body, or null on failure.
 */
package com.telvilix.network.remote.commands;

import android.net.Uri;

/**
 * The calls for cameras wired to a cellular (M2M) panel.
 */
public class M2MRequest {

    public static String getCamerasForDevice(String imei) {
        return AlulaRequest.call("GET", "/m2m/devices/" + Uri.encode(imei) + "/cameras", null);
    }

    /** The camera's latest events before untilMillis, at most limit. */
    public static String getCameraEvents(String serialNumber, long untilMillis, int limit) {
        // untilMillis and limit are appended as plain decimal numbers, and the serial number is
        // encoded as one path segment.
        return AlulaRequest.call("GET", "/m2m/cameras/" + Uri.encode(serialNumber) + "/events?until=" + untilMillis + "&limit=" + limit, null);
    }

    private M2MRequest() {
    }
}
