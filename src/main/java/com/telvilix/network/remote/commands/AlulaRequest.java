/*
 * Builds the cloud service's REST requests and the WebSocket control messages. Public REST methods
 * form a path and an optional JSON body and pass them to call. call adds a bearer token from the
 * shared SharedHttpClient, refreshing it first when it has expired, and resolves the path against
 * getServer() plus "/api/v1". send then dispatches on the method and returns the whole body, or
 * null on a non-2xx code or an I/O error. Boolean variants count any non-null body as success, or
 * read one boolean from the reply's data object through flag. WebSocket helpers wrap a payload in
 * a channel envelope and hand it to SharedWebSocket.
 */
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

    /**
     * Joined between the server and a relative path in call; a whole https URL skips it.
     */
    private static final String API = "/api/v1";

    /**
     * The service's base address, for REST and the WebSocket. Set the system property
     * telvilix.server to use another, e.g. https://localhost:8443 for the stand-in server.
     */
    public static String getServer() {
        // The property is read on every request, so changing it affects the next call without a
        // restart.
        return System.getProperty("telvilix.server", "https://api.vendor.example");
    }

    //region REST
    public static String login(String username, String password) {
        // Sends {"grant_type":"password","username":…,"password":…} through token, which sends no
        // Authorization header.
        return token("password", "username", username, "password", password);
    }

    public static String refreshAccessToken(String refreshToken) {
        // Uses the refresh grant: the body is {"grant_type":"refresh_token","refresh_token":…}.
        return token("refresh_token", "refresh_token", refreshToken);
    }

    public static String getSelf() {
        return call("GET", "/users/self");
    }

    public static String getDevices() {
        return call("GET", "/devices");
    }

    public static String getDeviceUsers(String deviceId) {
        // Uri.encode also encodes "/", so an id stays inside one path segment.
        return call("GET", "/devices/" + Uri.encode(deviceId) + "/users");
    }

    public static String getHelixUsers(String deviceId) {
        return call("GET", "/devices/" + Uri.encode(deviceId) + "/helix-users");
    }

    public static String getAccountPreferences(String apiUserId) {
        return call("GET", "/users/" + Uri.encode(apiUserId) + "/preferences");
    }

    public static String updateDeviceTimezone(String deviceId, String timezoneId) {
        try {
            // A JSONException gives null, the same result as a failed call.
            return call("POST", "/devices/" + Uri.encode(deviceId), new JSONObject().put("timezone", timezoneId));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String renameDevice(String deviceId, String name) {
        try {
            // The name is sent under both "name" and "friendlyName".
            return call("POST", "/devices/" + Uri.encode(deviceId), new JSONObject().put("name", name).put("friendlyName", name));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An authorised GET of a whole URL, e.g. the link to a list's next page.
     */
    public static String handleNextLink(String url) {
        return call("GET", url, null);
    }

    public static String deleteNotification(String notificationId, PushNoticeType type) {
        // The first path segment is the notice type's JSON string, so each type has its own
        // collection.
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
        // The ids are joined with commas and encoded as one value, so {a, b} becomes "ids=a%2Cb",
        // in the set's iteration order. An empty set sends "ids=" with nothing after it.
        return call("GET", "/devices?ids=" + Uri.encode(TextUtils.join(",", deviceIds)));
    }

    public static String getAccountUsersFiltered(Set<String> userIds) {
        return call("GET", "/users?ids=" + Uri.encode(TextUtils.join(",", userIds)));
    }

    /**
     * @param allUsers the account owner sets the value for the account's other users as well.
     */
    public static String updateAccountPreference(String apiUserId, String key, String value, boolean allUsers) {
        // json sends every value as a JSON string, so allUsers goes as "true" or "false", not as a
        // JSON boolean.
        return call("POST", "/users/" + Uri.encode(apiUserId) + "/preferences", json("key", key, "value", value, "allUsers", String.valueOf(allUsers)));
    }

    public static String getUserDeviceNotifications() {
        return call("GET", "/users/self/notifications");
    }

    public static String requestImpersonation(String receiverId, int accessMode) {
        // accessMode is also sent as a string, e.g. 2 becomes "2".
        return call("POST", "/impersonation-requests", json("receiverId", receiverId, "accessMode", String.valueOf(accessMode)));
    }

    public static String getImpersonationRequest(String requestId) {
        return call("GET", "/impersonation-requests/" + Uri.encode(requestId));
    }

    public static boolean cancelImpersonationRequest(String requestId) {
        // Any 2xx reply counts as success, even an empty body, which send returns as "". Only null
        // means the call failed.
        return call("DELETE", "/impersonation-requests/" + Uri.encode(requestId)) != null;
    }

    public static String getAccountUsers() {
        return call("GET", "/users");
    }

    public static String addNewUser(JSONObject user) {
        return call("POST", "/users", user);
    }

    public static boolean doesUsernameExist(String username) {
        // Gives false when the call fails or when the reply lacks data.exists.
        return flag(call("GET", "/usernames/" + Uri.encode(username)), "exists");
    }

    public static boolean updateUserInfo(String userId, JSONObject user) {
        return call("PATCH", "/users/" + Uri.encode(userId), user) != null;
    }

    public static boolean deleteUser(String userId) {
        return call("DELETE", "/users/" + Uri.encode(userId)) != null;
    }

    /**
     * Gives a PIN-only user a login; the reply is {"result":{"success":bool}}.
     */
    public static String changePinOnlyUser(String userId, String username, String password, String email) {
        return call("POST", "/users/" + Uri.encode(userId) + "/login", json("username", username, "password", password, "email", email));
    }

    /**
     * @param type "user" or "subUser"; the reply is {"result":{"success":bool}}.
     */
    public static String changeUserType(String userId, String type) {
        return call("POST", "/users/" + Uri.encode(userId) + "/type", json("userType", type));
    }

    /**
     * @return The id of the new device user, or null.
     */
    public static String grantUserAccess(String deviceId, String userId) {
        try {
            // A failed call (a null body), JSON that does not parse, or a reply without data.id
            // all end in the catch and give null.
            return new JSONObject(call("POST", "/devices-users", json("deviceId", deviceId, "userId", userId)))
                    .getJSONObject("data").getString("id");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Notifies pushes for one status of a zone; returns the notification record.
     */
    public static String createNotification(String deviceId, int index, JSONObject zoneStatus, PushNoticeType type) {
        try {
            // The body is a JSON:API document:
            // {"data":{"type":…,"attributes":{"deviceId","zoneIndex","zoneStatus","pushEnabled":true}}}.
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
            // The PATCH body repeats the id and type next to the changed pushEnabled attribute.
            return call("PATCH", "/" + type.getJsonString() + "/" + Uri.encode(notificationId), new JSONObject().put("data",
                    new JSONObject().put("id", notificationId).put("type", type.getJsonString())
                            .put("attributes", new JSONObject().put("pushEnabled", enabled))));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean removeUserAccess(String deviceUserApiId) {
        return call("DELETE", "/devices-users/" + Uri.encode(deviceUserApiId)) != null;
    }

    public static boolean linkUser(String deviceUserApiId, int userNumber) {
        // An empty object is passed because send serialises the body of every POST and PATCH with
        // body.toString().
        return call("POST", "/devices-users/" + Uri.encode(deviceUserApiId) + "/panel-user/" + userNumber, new JSONObject()) != null;
    }

    public static boolean unlinkUser(String deviceUserApiId, int userNumber) {
        return call("DELETE", "/devices-users/" + Uri.encode(deviceUserApiId) + "/panel-user/" + userNumber) != null;
    }

    /**
     * @param options fobNumber, authBypassZones, authMaster, allowLevel1..8 and pin.
     */
    public static boolean updateUserOptions(String helixUserId, JSONObject options) {
        return call("PATCH", "/helix-users/" + Uri.encode(helixUserId), options) != null;
    }

    public static boolean isPinValid(String deviceId, String pin) {
        // Gives true only when the reply's data.valid is true; a refused or failed call reads as
        // an invalid PIN.
        return flag(call("POST", "/devices/" + Uri.encode(deviceId) + "/pin-check", json("pin", pin)), "valid");
    }

    public static boolean unenrollSensor(String deviceId, String idHex, String macOrInputIndex) {
        return call("DELETE", "/devices/" + Uri.encode(deviceId) + "/sensors/" + Uri.encode(idHex)) != null;
    }

    /**
     * The boolean data.key of a reply; false for a failed call.
     */
    private static boolean flag(String response, String key) {
        try {
            // A null or unparsable response, a missing data object or a missing or non-boolean key
            // all throw into the catch and give false.
            return new JSONObject(response).getJSONObject("data").getBoolean(key);
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject json(String... pairs) {
        final JSONObject body = new JSONObject();
        try {
            // The arguments are read as alternating key and value. For example, json("pin",
            // "1234") gives {"pin":"1234"}, so callers pass an even count.
            for (int i = 0; i < pairs.length; i += 2) {
                // In org.json, putting a null value removes the key, so a null argument such as an
                // absent email is left out of the body.
                body.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // The body built so far is still returned, so a failure here sends a partial body
            // rather than stopping the request.
            e.printStackTrace();
        }
        return body;
    }

    private static String token(String grantType, String... pairs) {
        try {
            // grant_type always comes first; the pairs that follow are added the same way json
            // adds them.
            final JSONObject body = new JSONObject().put("grant_type", grantType);
            for (int i = 0; i < pairs.length; i += 2) {
                body.put(pairs[i], pairs[i + 1]);
            }
            // The empty header map means no bearer token is sent, and the URL is the server root
            // plus "/oauth/token", not under "/api/v1".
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

    /**
     * @param path below the API, or a whole URL of the service
     */
    static String call(String method, String path, JSONObject body) {
        // The same Token instance is shared with AlulaResponse.handleTokenRefresh, which stores
        // new tokens into it.
        final Token token = SharedHttpClient.getInstance().getToken();
        final HashMap<String, String> headers = new HashMap<>();
        // When the token has expired, the string maybeRefreshToken returns becomes the bearer
        // value; otherwise the cached access token is used.
        headers.put("Authorization", "Bearer "
                + (token.isExpired() ? SharedHttpClient.getInstance().maybeRefreshToken() : token.getAccessToken()));
        return send(method, path.startsWith("https://") ? path : getServer() + API + path, headers, body);
    }

    private static String send(String method, String url, HashMap<String, String> headers, JSONObject body) {
        final SharedHttpClient client = SharedHttpClient.getInstance();
        HttpsURLConnection connection = null;
        try {
            // Any method other than GET, DELETE or PATCH is sent as POST, and both POST and PATCH
            // need a non-null body for toString.
            if (method.equals("GET")) {
                connection = client.get(url, headers, null);
            } else if (method.equals("DELETE")) {
                connection = client.delete(url, headers);
            } else if (method.equals("PATCH")) {
                connection = client.patch(url, headers, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else {
                connection = client.post(url, headers, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            }
            // Integer division groups codes by hundreds: 200 and 204 give 2 and go on, while 301,
            // 401 or 500 return null without reading the body.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            // The "\A" delimiter matches only at the start of input, so next() returns the entire
            // body as one token.
            final Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            // An empty body has no token and returns "", which callers that test for null count as
            // success.
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is disconnected on success, on a non-2xx code and after an
            // IOException alike.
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
        // For example, channel "device.keypad" with action "send" gives
        // {"channel":"device.keypad","send":{…}}. The action string is used as the key that holds
        // the payload.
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
            // putOpt skips a null deviceId, so a channel without a device subscribes with {} plus
            // any extras.
            final JSONObject subscribe = new JSONObject().putOpt("deviceId", deviceId);
            if (extras != null) {
                for (Map.Entry<String, JSONObject> extra : extras.entrySet()) {
                    // An extra named "deviceId" would replace the device id set above, because put
                    // overwrites the key.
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
            // The consumer tag names the subscription to end; it is sent as {"consumerTag":…}
            // under the "unsubscribe" key.
            sendSocketRequestFinal(channel, "unsubscribe", new JSONObject().put("consumerTag", consumerTag));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion
}
