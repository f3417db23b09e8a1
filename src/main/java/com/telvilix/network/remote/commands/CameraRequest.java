/*
 * Wraps the camera service's endpoints on top of AlulaRequest.call, so every request carries the
 * shared bearer token and returns the body or null. Setting changes go through post as flat {name:
 * value} bodies, and PIR changes are nested under config.pir. Clip requests pass whole URLs under
 * getServer() + "/video", so call does not add the "/api/v1" prefix. The read helpers fetch a
 * settings subtree and write chosen fields into the camera's row of CamerasTable through the given
 * ContentResolver.
 */
package com.telvilix.network.remote.commands;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.CamerasTable;
import com.telvilix.util.ImageUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera service's calls: registration, settings, pictures and recorded clips (the clips
 * under the service's "/video"). A camera is named by its device id or its serial number; calls
 * return the response body, or null when they failed.
 */
public class CameraRequest {

    /** {"result":{"data","vsData"}} or {"error":{"data":{"code"}}} for the QR code's camera. */
    public static String register(String qrString) {
        // The body is {"qrCode": qrString}.
        return post("/cameras/register", "qrCode", qrString);
    }

    public static String getCamera(String deviceId) {
        return AlulaRequest.call("GET", "/cameras/" + Uri.encode(deviceId), null);
    }

    public static String setTimezone(String deviceId, String timezoneId) {
        return setting(deviceId, "timezoneId", timezoneId);
    }

    public static String setTimeFormat(String deviceId, int format) {
        return setting(deviceId, "timeFormat", format);
    }

    public static String enableMicrophone(String deviceId, boolean enable) {
        return setting(deviceId, "microphone", enable);
    }

    public static String enableIRLight(String deviceId, boolean enable) {
        return setting(deviceId, "infrared", enable);
    }

    public static String enablePersonDetection(String deviceId, boolean enable) {
        return setting(deviceId, "humanoidDetectionEnabled", enable);
    }

    public static String enableMotionDetection(String deviceId, boolean enable) {
        // Motion detection is sent as 1 or 0, unlike the other switches, which go as JSON
        // booleans.
        return setting(deviceId, "motionDetection", enable ? 1 : 0);
    }

    public static String adjustMotionSensitivity(String deviceId, int sensitivity) {
        return setting(deviceId, "motionSensitivity", sensitivity);
    }

    public static String adjustPirRange(String deviceId, int range) {
        return pir(deviceId, "sensitivity", range);
    }

    /** The rows of cells, sent as one list, row after row. */
    public static String adjustRadialMotionDetectionArea(String deviceId, JSONArray radials) {
        // Removing every bracket flattens the nested rows: [[1,0],[0,1]] is sent as the string
        // "1,0,0,1" under config.pir.area.
        return pir(deviceId, "area", radials.toString().replaceAll("[\\[\\]]", ""));
    }

    public static String updateFirmware(String deviceId) {
        // With no pairs, post sends an empty JSON object as the body.
        return post("/cameras/" + Uri.encode(deviceId) + "/firmware");
    }

    public static boolean swapAccounts(String deviceId, String accountId) {
        return post("/cameras/" + Uri.encode(deviceId) + "/account", "accountId", accountId) != null;
    }

    /** A new picture's URL. */
    public static String getLiveImageUrl(String deviceId) throws JSONException {
        String response = post("/cameras/" + Uri.encode(deviceId) + "/capture");
        // A failed call gives null, but a reply without data.url throws a JSONException to the
        // caller.
        return response == null ? null : new JSONObject(response).getJSONObject("data").getString("url");
    }

    /** A new picture; a doorbell's at full size. */
    public static Bitmap getLiveCapture(String deviceId, boolean isDoorbell) throws JSONException {
        // A JSONException from getLiveImageUrl is passed on to the caller.
        return ImageUtils.getImageFromUrl(getLiveImageUrl(deviceId), false, false, isDoorbell);
    }

    /** One page of the clips started from "from" until "to" (null: now), with links.next. */
    public static String getVideoClips(String deviceId, Date from, Date to) {
        // Both times are sent as epoch milliseconds, e.g. from 1000 gives "clips?from=1000". from
        // must not be null because getTime is called on it, while a null to leaves the range open.
        return AlulaRequest.call("GET", AlulaRequest.getServer() + "/video/cameras/" + Uri.encode(deviceId)
                + "/clips?from=" + from.getTime() + (to == null ? "" : "&to=" + to.getTime()), null);
    }

    public static String getVideoClip(String clipId) {
        return AlulaRequest.call("GET", AlulaRequest.getServer() + "/video/clips/" + Uri.encode(clipId), null);
    }

    /** Stores the doorbell's PIR area as detect_area and its range as pir_range. */
    public static void getRadialMotionDetectionArea(ContentResolver cr, String deviceId) {
        // The setting name "config.pir" becomes the last path segment:
        // /cameras/{id}/settings/config.pir.
        JSONObject pir = get(deviceId, "config.pir");
        if (pir != null) {
            // A missing sensitivity stores 3, and a missing or empty area stores null through
            // area.
            store(cr, deviceId, "detect_area", area(pir.optString("area")), "pir_range", pir.optInt("sensitivity", 3));
        }
    }

    public static void getDoorbellChimeInfo(ContentResolver cr, String deviceId) {
        JSONObject chime = get(deviceId, "config.chime");
        if (chime != null) {
            // A missing type or duration is stored as 0, the optInt default.
            store(cr, deviceId, "chime_mode", chime.optInt("type"), "chime_duration", chime.optInt("duration"));
        }
    }

    public static void getRectangularMotionDetectionArea(ContentResolver cr, String deviceId) {
        // Unlike get, this endpoint's data is read as a string, not an object, and is normalised
        // with area.
        String response = AlulaRequest.call("GET", "/cameras/" + Uri.encode(deviceId) + "/settings/motionDetectionArea", null);
        try {
            if (response != null) {
                store(cr, deviceId, "detect_area", area(new JSONObject(response).optString("data")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String area(String list) {
        // All brackets are removed and one pair is added back, so both "[[1,0],[0,1]]" and
        // "1,0,0,1" become "[1,0,0,1]". An empty or missing list gives null.
        return TextUtils.isEmpty(list) ? null : "[" + list.replaceAll("[\\[\\]]", "") + "]";
    }

    private static JSONObject get(String deviceId, String name) {
        String response = AlulaRequest.call("GET", "/cameras/" + Uri.encode(deviceId) + "/settings/" + name, null);
        try {
            // optJSONObject gives null when data is missing or is not an object, so callers skip
            // storing.
            return response == null ? null : new JSONObject(response).optJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void store(ContentResolver cr, String deviceId, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Keys are the even entries and values are stored as strings, e.g. 3 becomes "3". A
            // null value is put as null.
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        }
        // The row is chosen only by appending the device id to CamerasTable's content URI; no
        // selection is passed.
        cr.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId), values, null, null);
    }

    private static String setting(String deviceId, String name, Object value) {
        return post("/cameras/" + Uri.encode(deviceId) + "/settings", name, value);
    }

    private static String pir(String deviceId, String name, Object value) {
        try {
            // The value is nested as {"config":{"pir":{name: value}}}, so only that one PIR field
            // is sent.
            return AlulaRequest.call("POST", "/cameras/" + Uri.encode(deviceId) + "/settings",
                    new JSONObject().put("config", new JSONObject().put("pir", new JSONObject().put(name, value))));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String post(String path, Object... pairs) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                // Values keep their Java type, so booleans and ints go as JSON booleans and
                // numbers, unlike AlulaRequest.json, which sends only strings.
                body.put((String) pairs[i], pairs[i + 1]);
            }
            return AlulaRequest.call("POST", path, body);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private CameraRequest() {
    }
}
