/*
 * Each query calls /api/v1/ez/devices/ plus the serial and a path, and unwraps the reply's data
 * object. A 404 becomes null, which the methods turn into null or an empty list, and any other
 * failure becomes IllegalStateException. The three device queries each fetch the same record
 * separately, and needUpgrade true gives version 1.
 */
package com.videogo.openapi;

import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceVersion;
import com.videogo.openapi.bean.EZStorageStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the EZ open camera SDK (not served): answers from the camera cloud at the address
 * given to init(), which the stand-in server plays. getInstance() is null until init().
 */
public class EZGlobalSDK {

    private static EZGlobalSDK sInstance;

    private final String mServer;
    private final String mAccessToken;

    private EZGlobalSDK(String server, String accessToken) {
        mServer = server;
        mAccessToken = accessToken;
    }

    public static synchronized void init(String server, String accessToken) {
        sInstance = new EZGlobalSDK(server, accessToken);
    }

    public static EZGlobalSDK getInstance() {
        return sInstance;
    }

    /** Null for a device the cloud does not know. */
    public EZDeviceInfo getDeviceInfo(String serial) {
        JSONObject device = call("GET", serial, "");
        return device == null ? null : new EZDeviceInfo(device);
    }

    public EZDeviceVersion getDeviceVersion(String serial) {
        JSONObject device = call("GET", serial, "");
        return device == null ? null : new EZDeviceVersion(device.optBoolean("needUpgrade") ? 1 : 0);
    }

    public List<EZStorageStatus> getStorageStatus(String serial) {
        JSONObject device = call("GET", serial, "");
        JSONArray storage = device == null ? null : device.optJSONArray("storage");
        List<EZStorageStatus> list = new ArrayList<>();
        for (int i = 0; storage != null && i < storage.length(); i++) {
            list.add(new EZStorageStatus(storage.optInt(i)));
        }
        return list;
    }

    /** Takes a picture and returns its URL. */
    public String captureCamera(String serial, int cameraNo) {
        JSONObject capture = call("POST", serial, "/capture?channel=" + cameraNo);
        return capture == null ? null : capture.optString("picUrl", null);
    }

    private JSONObject call(String method, String serial, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(mServer + "/api/v1/ez/devices/" + serial + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            if (c.getResponseCode() == 404) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONObject("data");
            }
        } catch (Exception e) {
            throw new IllegalStateException("EZ cloud call failed: " + serial + path, e);
        }
    }
}
