/*
 * Parses the service's JSON:API replies and writes them into the app's content provider tables,
 * mostly through upsert. upsert updates matching rows and inserts only when nothing matched. Users
 * and devices are kept in step with the server by deleting rows the reply no longer holds, and
 * notifications are wiped and rebuilt. Token replies update the shared Token and its cache. A
 * null, empty or unparsable reply makes the handlers return early or loop over nothing.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.BrandingTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUserConfigurationsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.ImageUtils;
import com.telvilix.util.Token;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the cloud service's REST replies. Replies are JSON:API documents, {"data": resource or
 * [resources]}, each resource {"id", "type", "attributes"}.
 */
public class AlulaResponse {

    private static JSONObject parse(String response) {
        try {
            // A null or empty reply gives null before parsing is tried, so an empty 2xx body (""
            // from send) counts as no reply.
            return TextUtils.isEmpty(response) ? null : new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONArray parseList(String response) {
        final JSONObject json = parse(response);
        // optJSONArray gives null when data is missing or holds a single object, so the list
        // handlers treat that as no list.
        return json == null ? null : json.optJSONArray("data");
    }

    /**
     * The value, or null for a missing or JSON null value.
     */
    private static String str(JSONObject object, String key) {
        // isNull is true for a missing key as well as for JSON null. Without this check, optString
        // would turn a JSON null into the text "null".
        return object.isNull(key) ? null : object.optString(key);
    }

    private static void upsert(ContentResolver resolver, Uri uri, ContentValues values, String selection, String... args) {
        // Nothing is inserted while the selection matches a row, so the same reply applied twice
        // updates rows instead of duplicating them.
        if (resolver.update(uri, values, selection, args) == 0) {
            resolver.insert(uri, values);
        }
    }

    /**
     * @return true when the reply held tokens; they are then stored and cached.
     */
    public static boolean handleLogin(String response) {
        return handleTokenRefresh(response);
    }

    public static boolean handleTokenRefresh(String response) {
        final JSONObject json = parse(response);
        // A reply counts as tokens only if it has a non-empty access_token.
        if (json == null || TextUtils.isEmpty(str(json, "access_token"))) {
            return false;
        }
        final Token token = SharedHttpClient.getInstance().getToken();
        // A reply without refresh_token keeps the stored one, and a missing expires_in is passed
        // as 0.
        token.set(json.optString("access_token"), json.optString("refresh_token", token.getRefreshToken()),
                json.optLong("expires_in"));
        token.saveToCache();
        return true;
    }

    /**
     * Stores the signed-in user as the current row of the users table.
     *
     * @param username The name signed in with; null keeps the one the reply gives.
     */
    public static void handleSelf(String response, String username) {
        final JSONObject json = parse(response);
        // A reply without a data object stores nothing.
        final JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data == null) {
            return;
        }
        final JSONObject attributes = data.optJSONObject("attributes");
        final ContentValues values = userValues(data.optString("id"), attributes);
        // The signed-in name overrides the username from the reply; a null username keeps the
        // reply's value.
        if (username != null) {
            values.put("user", username);
        }

        final ContentResolver resolver = App.getInstance().getContentResolver();
        final ContentValues notCurrent = new ContentValues();
        notCurrent.put("current", false);
        // Every row is cleared first, so after the upsert only the signed-in user's row has
        // current set to true.
        resolver.update(UsersTable.CONTENT_URI, notCurrent, null, null);
        values.put("current", true);
        upsert(resolver, UsersTable.CONTENT_URI, values, "api_id = ?", data.optString("id"));
    }

    /**
     * Stores the account's users; rows of users the reply no longer holds are deleted, the
     * signed-in user's row is kept.
     */
    public static void handleAccountUsers(ContentResolver resolver, String response) {
        final JSONArray users = parseList(response);
        if (users == null) {
            return;
        }
        final ContentValues stale = new ContentValues();
        stale.put("updated", false);
        // The mark phase sets updated to false on every non-current row; userValues sets it back
        // to true for each user in the reply.
        resolver.update(UsersTable.CONTENT_URI, stale, "current = 0", null);
        for (int i = 0; i < users.length(); i++) {
            final JSONObject user = users.optJSONObject(i);
            final JSONObject attributes = user.optJSONObject("attributes");
            upsert(resolver, UsersTable.CONTENT_URI, userValues(user.optString("id"), attributes), "api_id = ?", user.optString("id"));
        }
        // Only rows the reply did not hold are still marked false, so they are deleted, while the
        // current user's row is always kept.
        resolver.delete(UsersTable.CONTENT_URI, "updated = 0 AND current = 0", null);
    }

    /**
     * A users row from a user's reply: the uType bits go to user_type, the type's name to
     * user_type_alt.
     */
    private static ContentValues userValues(String id, JSONObject attributes) {
        final ContentValues values = new ContentValues();
        values.put("api_id", id);
        values.put("user", str(attributes, "username"));
        values.put("first_name", str(attributes, "nameFirst"));
        values.put("last_name", str(attributes, "nameLast"));
        values.put("email", str(attributes, "email"));
        values.put("dealer_id", str(attributes, "dealerId"));
        values.put("parent_id", str(attributes, "parentId"));
        // A missing uType is stored as 0.
        values.put("user_type", attributes.optInt("uType"));
        values.put("user_type_alt", str(attributes, "userType"));
        // This flag is what saves a row from the delete in handleAccountUsers.
        values.put("updated", true);
        return values;
    }

    /**
     * Replaces the devices table's rows with the account's devices.
     *
     * @return false when the reply held no device list.
     */
    public static boolean handleDevices(ContentResolver resolver, String response) {
        final JSONArray devices = parseList(response);
        if (devices == null) {
            return false;
        }
        // There is one id and one "?" per device, so the delete's arguments line up with its
        // placeholders.
        final String[] ids = new String[devices.length()];
        final StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < devices.length(); i++) {
            final JSONObject attributes = devices.optJSONObject(i).optJSONObject("attributes");
            ids[i] = attributes.optString("deviceId");
            // For example, three devices build "?,?,?".
            placeholders.append(i == 0 ? "?" : ",?");
            final ContentValues values = new ContentValues();
            values.put("device_id", ids[i]);
            values.put("program_id", attributes.optInt("programId"));
            values.put("auto_cfg", attributes.optInt("autoCfg"));
            values.put("versionId", attributes.optInt("versionId"));
            // The name falls back from friendlyName to name, and to "" when both are missing.
            values.put("name", attributes.optString("friendlyName", attributes.optString("name")));
            values.put("online", attributes.optBoolean("online"));
            values.put("suspended", attributes.optBoolean("suspended"));
            values.put("is_panel", attributes.optBoolean("isPanel"));
            values.put("is_camera", attributes.optBoolean("isCamera"));
            values.put("timezone", str(attributes, "timezone"));
            values.put("mac", str(attributes, "mac"));
            values.put("imei", str(attributes, "imei"));
            // These three flags default to true when the reply leaves them out, while the other
            // booleans default to false.
            values.put("home_automation", attributes.optBoolean("homeAutomation", true));
            values.put("interactive", attributes.optBoolean("interactive", true));
            values.put("notifications", attributes.optBoolean("notifications", true));
            upsert(resolver, DevicesTable.CONTENT_URI, values, "device_id = ?", ids[i]);
        }
        // With ids [a, b] the selection is "device_id NOT IN (?,?)". An empty list passes a null
        // selection, which deletes every device row.
        resolver.delete(DevicesTable.CONTENT_URI, ids.length == 0 ? null : "device_id NOT IN (" + placeholders + ")", ids);
        return true;
    }

    /**
     * Stores the links between a device and the account's users, with the panel user each maps to.
     */
    public static void handleAssociations(ContentResolver resolver, String response) {
        final JSONArray links = parseList(response);
        // A null list skips the loop, so nothing is written.
        for (int i = 0; links != null && i < links.length(); i++) {
            final JSONObject link = links.optJSONObject(i);
            final JSONObject attributes = link.optJSONObject("attributes");
            final ContentValues values = new ContentValues();
            // The link's API id becomes _id, and rows are inserted rather than upserted.
            values.put("_id", link.optString("id"));
            values.put("device_id_fkey", attributes.optString("deviceId"));
            values.put("user_id_fkey", attributes.optString("userId"));
            // A missing panelUserIndex is stored as null; a present JSON null reads as 0 through
            // optInt.
            values.put("panel_user_index", attributes.has("panelUserIndex") ? attributes.optInt("panelUserIndex") : null);
            resolver.insert(DeviceUsersTable.CONTENT_URI, values);
        }
    }

    /**
     * Stores the panel users that account users are linked to, marking each row updated.
     */
    public static void handleHelixUsers(ContentResolver resolver, String deviceId, String response) {
        final JSONArray users = parseList(response);
        for (int i = 0; users != null && i < users.length(); i++) {
            final JSONObject user = users.optJSONObject(i);
            final JSONObject attributes = user.optJSONObject("attributes");
            // Missing rights become an empty object, so every right below reads false.
            final JSONObject rights = attributes.optJSONObject("rights") != null ? attributes.optJSONObject("rights") : new JSONObject();
            final ContentValues values = new ContentValues();
            values.put("_id", user.optString("id"));
            values.put("api_user_id", attributes.optString("userId"));
            values.put("username", str(attributes, "username"));
            values.put("first_name", str(attributes, "nameFirst"));
            values.put("last_name", str(attributes, "nameLast"));
            values.put("device_id_fkey", deviceId);
            values.put("user_number", attributes.optInt("userNumber"));
            values.put("display_name", str(attributes, "displayName"));
            // A user without a fob index is stored with -1.
            values.put("fob_index_fkey", attributes.optInt("fobIndex", -1));
            for (int level = 1; level <= 8; level++) {
                // masterUser grants every arm level: {masterUser:true} makes can_arm_level_1 to 8
                // all true, and otherwise each level follows level1 to level8.
                values.put("can_arm_level_" + level, rights.optBoolean("masterUser") || rights.optBoolean("level" + level));
            }
            values.put("can_bypass_zones", rights.optBoolean("bypassZones"));
            values.put("can_edit_user_creds", rights.optBoolean("manageUsers"));
            values.put("is_master", rights.optBoolean("masterUser"));
            values.put("updated", true);
            // The user number is turned into a string for the selection arguments; a missing
            // number gives "0".
            final String number = String.valueOf(attributes.optInt("userNumber"));
            upsert(resolver, HelixUsersTable.CONTENT_URI, values, "device_id_fkey = ? AND user_number = ?", deviceId, number);
            // The panel user's rights, as the options screen reads them, and the account user's link to it.
            final ContentValues config = new ContentValues();
            config.put("device_id_fkey", deviceId);
            // Rights are always written for partition index 0.
            config.put("partition_index_fkey", 0);
            config.put("user_number_fkey", attributes.optInt("userNumber"));
            config.put("master_user", rights.optBoolean("masterUser"));
            config.put("bypass_zones", rights.optBoolean("bypassZones"));
            for (int level = 1; level <= 8; level++) {
                config.put("arm_level_" + level, rights.optBoolean("masterUser") || rights.optBoolean("level" + level));
            }
            upsert(resolver, HelixUserConfigurationsTable.CONTENT_URI, config,
                    "device_id_fkey = ? AND partition_index_fkey = 0 AND user_number_fkey = ?", deviceId, number);
            final ContentValues link = new ContentValues();
            link.put("panel_user_index", attributes.optInt("userNumber"));
            // This only updates existing device-user rows, so the index is set only where a link
            // row for this device and user is already stored.
            resolver.update(DeviceUsersTable.CONTENT_URI, link, "device_id_fkey = ? AND user_id_fkey = ?",
                    new String[]{deviceId, attributes.optString("userId")});
        }
    }

    /**
     * Replaces the stored notifications with the user's, and marks the devices that push any.
     */
    public static void handleDeviceNotifications(String response) {
        final JSONArray notifications = parseList(response);
        if (notifications == null) {
            return;
        }
        final ContentResolver resolver = App.getInstance().getContentResolver();
        // The whole table is cleared, so notifications the reply no longer holds are gone.
        resolver.delete(NotificationsTable.CONTENT_URI, null, null);
        final ContentValues push = new ContentValues();
        push.put("push_enabled", false);
        // Every device is reset first; the loop below turns push_enabled back on only for devices
        // with an enabled notification.
        resolver.update(DevicesTable.CONTENT_URI, push, null, null);
        // The same values object is reused with true for each matching device.
        push.put("push_enabled", true);
        for (int i = 0; i < notifications.length(); i++) {
            final JSONObject notification = notifications.optJSONObject(i);
            final JSONObject attributes = notification.optJSONObject("attributes");
            final ContentValues values = new ContentValues();
            values.put("_id", notification.optString("id"));
            values.put("device_id_fkey", attributes.optString("deviceId"));
            values.put("event_type", notification.optString("type"));
            // The zone index is stored in the device_type_id column.
            values.put("device_type_id", attributes.optInt("zoneIndex"));
            values.put("push_enabled", attributes.optBoolean("pushEnabled"));
            // zoneStatus is stored as JSON text, or "{}" when it is missing.
            values.put("event", attributes.optJSONObject("zoneStatus") != null ? attributes.optJSONObject("zoneStatus").toString() : "{}");
            resolver.insert(NotificationsTable.CONTENT_URI, values);
            if (attributes.optBoolean("pushEnabled")) {
                resolver.update(DevicesTable.CONTENT_URI, push, "device_id = ?", new String[]{attributes.optString("deviceId")});
            }
        }
    }

    /**
     * Stores the dealer's branding.
     *
     * @return the address of the dealer's logo, or null.
     */
    public static String handleBranding(String response) {
        final JSONObject json = parse(response);
        final JSONObject data = json == null ? null : json.optJSONObject("data");
        final JSONObject attributes = data == null ? null : data.optJSONObject("attributes");
        if (attributes == null) {
            return null;
        }
        final ContentValues values = new ContentValues();
        // data is known to be non-null here, and its id becomes the row's dealer key.
        values.put("dealer_id", json.optJSONObject("data").optString("id"));
        values.put("short_name", str(attributes, "shortName"));
        values.put("long_name", str(attributes, "longName"));
        values.put("phone", str(attributes, "phone"));
        values.put("contact_email", str(attributes, "contactEmail"));
        values.put("support_url", str(attributes, "supportUrl"));
        values.put("logo_url", str(attributes, "logoUrl"));
        upsert(App.getInstance().getContentResolver(), BrandingTable.CONTENT_URI, values, "dealer_id = ?", values.getAsString("dealer_id"));
        // ImpersonateActivity shows the logo cached under "dealer_logo".
        final String logoUrl = str(attributes, "logoUrl");
        // A relative logo path such as "/logos/a.png" is joined to getServer(). Addresses starting
        // with "http" pass as they are, and a null stays null.
        final Bitmap logo = ImageUtils.getImageFromUrl(logoUrl == null || logoUrl.startsWith("http")
                ? logoUrl : AlulaRequest.getServer() + logoUrl);
        if (logo != null) {
            App.sBitmapLruCache.put("dealer_logo", logo);
        }
        // The logo address is returned as the reply gave it, not joined to the server.
        return logoUrl;
    }
}
