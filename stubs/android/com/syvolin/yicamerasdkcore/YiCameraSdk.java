/*
 * init only stores server and token, so it must come first; call() sends any JSON body to server +
 * /api/v1/yi + path with a bearer token and wraps every failure, error statuses included, in
 * IllegalStateException. getDeviceList keeps only each entry's uid.
 */
package com.syvolin.yicamerasdkcore;

import com.syvolin.yicamerasdkcore.device.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Yi camera SDK (not served): talks to the camera cloud at the address given to
 * init(), which the stand-in server plays.
 */
public class YiCameraSdk {

    private static String sServer;
    private static String sAccessToken;

    public static void init(String server, String accessToken) {
        sServer = server;
        sAccessToken = accessToken;
    }

    /** Reloads the cameras bound to the account into DevicesManager. */
    public static void getDeviceList() {
        JSONArray devices = call("GET", "/devices", null).optJSONArray("data");
        List<DeviceInfo> list = new ArrayList<>();
        for (int i = 0; devices != null && i < devices.length(); i++) {
            DeviceInfo info = new DeviceInfo();
            info.UID = devices.optJSONObject(i).optString("uid");
            list.add(info);
        }
        DevicesManager.setDeviceList(list);
    }

    static JSONObject call(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(sServer + "/api/v1/yi" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + sAccessToken);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Yi cloud call failed: " + path, e);
        }
    }
}
