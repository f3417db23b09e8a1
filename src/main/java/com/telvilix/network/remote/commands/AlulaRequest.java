package com.telvilix.network.remote.commands;

import android.net.Uri;

import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Token;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud service's REST calls, and the WebSocket messages that are not panel commands: the
 * envelope every message goes in, subscribe and unsubscribe. REST calls return the response body,
 * or null when the call failed or was refused.
 */
public class AlulaRequest {

    private static final String API = "/api/v1";

    /**
     * The service's base address, for REST and the WebSocket. Set the system property
     * telvilix.server to use another, e.g. https://localhost:8443 for the stand-in server.
     */
    public static String getServer() {
        return System.getProperty("telvilix.server", "https://api.vendor.example");
    }

    //region REST
    public static String login(String username, String password) {
        return token("password", "username", username, "password", password);
    }

    public static String refreshAccessToken(String refreshToken) {
        return token("refresh_token", "refresh_token", refreshToken);
    }

    public static String getSelf() {
        return call("GET", "/users/self");
    }

    public static String getDevices() {
        return call("GET", "/devices");
    }

    public static String getDeviceUsers(String deviceId) {
        return call("GET", "/devices/" + Uri.encode(deviceId) + "/users");
    }

    public static String getHelixUsers(String deviceId) {
        return call("GET", "/devices/" + Uri.encode(deviceId) + "/helix-users");
    }

    public static String getAccountPreferences(String apiUserId) {
        return call("GET", "/users/" + Uri.encode(apiUserId) + "/preferences");
    }

    public static String deleteNotification(String notificationId, PushNoticeType type) {
        return call("DELETE", "/" + type.getJsonString() + "/" + Uri.encode(notificationId));
    }

    /**
     * Notifies pushes for one status of a zone; returns the notification record.
     */
    public static String createNotification(String deviceId, int index, JSONObject zoneStatus, PushNoticeType type) {
        try {
            return call("POST", "/" + type.getJsonString(), new JSONObject().put("data", new JSONObject()
                    .put("type", type.getJsonString()).put("attributes", new JSONObject().put("deviceId", deviceId)
                            .put("zoneIndex", index).put("zoneStatus", zoneStatus).put("pushEnabled", true))));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String enableNotification(String notificationId, boolean enabled, PushNoticeType type) {
        try {
            return call("PATCH", "/" + type.getJsonString() + "/" + Uri.encode(notificationId), new JSONObject().put("data",
                    new JSONObject().put("id", notificationId).put("type", type.getJsonString())
                            .put("attributes", new JSONObject().put("pushEnabled", enabled))));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes a sensor (zone, key fob, pinpad or siren) from the panel by its id, 8 hex digits.
     * input names the input of a sensor that has several, or a key fob's type; it may be null.
     */
    public static boolean unenrollSensor(String deviceId, String sensorId, String input) {
        try {
            return call("POST", "/devices/" + Uri.encode(deviceId) + "/unenroll",
                    new JSONObject().put("sensorId", sensorId).putOpt("input", input)) != null;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String token(String grantType, String... pairs) {
        try {
            final JSONObject body = new JSONObject().put("grant_type", grantType);
            for (int i = 0; i < pairs.length; i += 2) {
                body.put(pairs[i], pairs[i + 1]);
            }
            return send("POST", getServer() + "/oauth/token", new HashMap<>(), body);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An authorised call; an expired access token is refreshed first.
     */
    private static String call(String method, String path) {
        return call(method, path, null);
    }

    private static String call(String method, String path, JSONObject body) {
        final Token token = SharedHttpClient.getInstance().getToken();
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer "
                + (token.isExpired() ? SharedHttpClient.getInstance().maybeRefreshToken() : token.getAccessToken()));
        return send(method, getServer() + API + path, headers, body);
    }

    private static String send(String method, String url, HashMap<String, String> headers, JSONObject body) {
        final SharedHttpClient client = SharedHttpClient.getInstance();
        HttpsURLConnection connection = null;
        try {
            if (method.equals("GET")) {
                connection = client.get(url, headers, null);
            } else if (method.equals("DELETE")) {
                connection = client.delete(url, headers);
            } else if (method.equals("PATCH")) {
                connection = client.patch(url, headers, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else {
                connection = client.post(url, headers, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            }
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            final Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    //endregion

    //region WebSocket
    /**
     * Sends {"channel": channel, action: request}, e.g. action "send" for a panel command.
     */
    static void sendSocketRequestFinal(String channel, String action, JSONObject request) throws JSONException {
        SharedWebSocket.getInstance().send(new JSONObject().put("channel", channel).put(action, request));
    }

    public static void requestSubscribeToChannel(String channel, String deviceId) {
        requestSubscribeToChannel(channel, deviceId, null);
    }

    /**
     * @param extras Further keys of the subscription, e.g. "event" for the event channel.
     */
    public static void requestSubscribeToChannel(String channel, String deviceId, HashMap<String, JSONObject> extras) {
        try {
            final JSONObject subscribe = new JSONObject().putOpt("deviceId", deviceId);
            if (extras != null) {
                for (Map.Entry<String, JSONObject> extra : extras.entrySet()) {
                    subscribe.put(extra.getKey(), extra.getValue());
                }
            }
            sendSocketRequestFinal(channel, "subscribe", subscribe);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void requestUnsubscribeFromChannel(String channel, String consumerTag) {
        try {
            sendSocketRequestFinal(channel, "unsubscribe", new JSONObject().put("consumerTag", consumerTag));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion
}
