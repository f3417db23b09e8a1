package com.telvilix.network.remote.commands;

import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Token;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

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

    public static String getDealerBranding(String dealerId) {
        return call("GET", "/dealers/" + Uri.encode(dealerId) + "/branding");
    }

    public static String searchUsers(String terms) {
        return call("GET", "/users?search=" + Uri.encode(terms));
    }

    public static String searchDevices(String terms) {
        return call("GET", "/devices?search=" + Uri.encode(terms));
    }

    public static String getUserDevices(String userId) {
        return call("GET", "/users/" + Uri.encode(userId) + "/devices");
    }

    public static String getUserDevicesFiltered(Set<String> deviceIds) {
        return call("GET", "/devices?filter[id]=" + Uri.encode(TextUtils.join(",", deviceIds)));
    }

    public static String getAccountUsersFiltered(Set<String> userIds) {
        return call("GET", "/users?filter[id]=" + Uri.encode(TextUtils.join(",", userIds)));
    }

    /**
     * @param allUsers the account owner sets the value for the account's other users as well.
     */
    public static String updateAccountPreference(String apiUserId, String key, String value, boolean allUsers) {
        return call("POST", "/users/" + Uri.encode(apiUserId) + "/preferences", "key", key, "value", value, "allUsers", allUsers);
    }

    public static String getUserDeviceNotifications() {
        return call("GET", "/users/self/notifications");
    }

    public static String requestImpersonation(String receiverId, int accessMode) {
        return call("POST", "/impersonation-requests", "receiverId", receiverId, "accessMode", accessMode);
    }

    public static boolean cancelImpersonationRequest(String requestId) {
        return call("DELETE", "/impersonation-requests/" + Uri.encode(requestId)) != null;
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
     *
     * @param pairs the keys and values of the JSON body, if any.
     */
    private static String call(String method, String path, Object... pairs) {
        final JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                body.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
