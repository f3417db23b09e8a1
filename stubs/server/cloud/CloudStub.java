/*
 * Stand-in of the cloud service and of the alarm panels behind it, for local runs and tests only.
 * One TLS port (loopback) serves the REST calls and the WebSocket. Accounts, devices and a
 * per-device panel model come from a JSON data file (stubs/server/data.json); every reply is
 * computed from the request and that model, which the requests change in memory.
 *
 * Start: java -cp gson-2.10.1.jar:<classes> cloud.CloudStub <port> <keystore.p12> <password> [data.json]
 *        or in-process: CloudStub.start(port, keyStore, password, dataFile) (port 0 = any; returns
 *        the bound port) and CloudStub.stop(). Token lifetime: -Dcloudstub.tokenTtl=<s> (3600).
 *
 * REST: JSON bodies (form-encoded also accepted); POST + "X-HTTP-Method-Override: X" is taken as X;
 * HEAD is served by the GET route. Every route but the token one needs "Authorization: Bearer
 * <access_token>", else 401 {"errors":[{"status":"401","title","detail"}]} (404/405 alike).
 *   POST /oauth/token {"grant_type":"password","username","password"}
 *                   | {"grant_type":"refresh_token","refresh_token"} (a refresh token is good once)
 *       -> 200 {"access_token","refresh_token","expires_in":<s>,"token_type":"bearer","user_id"}
 *       -> 400 {"error":"invalid_grant","error_description"}
 *   GET /api/v1/users/self -> {"data":{"id","type":"users","attributes":{"id","username","nameFirst",
 *       "nameLast","email","uType","userType","dealerId","parentId"}}} (uType bits: 96 owner,
 *       64 sub-user, 32 account user, 256 PIN-only; userType "dealer" can impersonate)
 *   GET /api/v1/devices -> {"data":[{"id":<deviceId>,"type":"devices","attributes":{"deviceId",
 *       "programId","autoCfg","versionId","friendlyName","name","online","onlineStatus","suspended",
 *       "isPanel","isCamera","mac","timezone","dealerId"}}]}: the devices linked to the user (for a
 *       dealer: every device of its dealerId)
 *   GET /api/v1/devices/{deviceId} -> {"data":{..one device as above..}}
 *   GET /api/v1/devices/{deviceId}/users -> {"data":[{"id","type":"devices-users","attributes":
 *       {"deviceId","userId","panelUserIndex"(absent if none),"username","nameFirst","nameLast",
 *       "email","uType","userType"}}]}
 *   GET /api/v1/devices/{deviceId}/helix-users -> {"data":[{"id","type":"helix-users","attributes":
 *       {..as in users..,"userNumber","displayName","pin","fobIndex"(-1 none),"rights":{flag:true
 *       for each right held in any partition: masterUser, level1..level8, bypassZones, manageUsers,
 *       ..}}}]} (only users linked to a panel user)
 *   GET /api/v1/users/{id}/preferences (own id only) -> {"data":{"id","type":"preferences","attributes":
 *       {"data":{key:{"inherited","value"}}}}}: the account defaults of data.json "preferences",
 *       each overridden by the user's own (then inherited false)
 *   POST /api/v1/users/{id}/preferences {"key","value"(JSON text),"allUsers"} (own id only) -> as GET,
 *       after setting the user's own value, or for the owner with allUsers the account default
 *       (the account's own values of that key are dropped)
 *   GET /api/v1/dealers/{id}/branding -> {"data":{"id","type":"branding","attributes":{"shortName",
 *       "longName","phone","contactEmail","supportUrl","logoUrl"}}} (data.json: the dealer's "branding")
 *   GET /api/v1/users[?search=text][&ids=a,b] -> {"data":[users as in users/self]}: the users of the
 *       account (for a dealer: of its accounts, dealers left out) whose username, names or email
 *       hold the text; GET /api/v1/devices takes the same filters (on deviceId, friendlyName, mac)
 *   GET /api/v1/users/{id}/devices -> {"data":[{"id","type":"users-devices","attributes":{"userId",
 *       "deviceId","programId"}}]}
 *   GET /api/v1/users/self/notifications -> {"data":[data.json "notifications" of the user's devices]}
 *   POST /api/v1/impersonation-requests {"receiverId","accessMode"} (dealers only, else 403) -> 201
 *       {"data":{"id","type":"impersonation-requests","attributes":{"requesterId","receiverId",
 *       "accessMode","requestStatus":0,"token","expiresAt"(15 min on, ms)}}}
 *   DELETE /api/v1/impersonation-requests/{id} (its requester only) -> 204, or 404
 *   GET /api/v1/impersonation-requests[/{id}] -> {"data":[the caller's sent or received requests,
 *       newest first] | one of them}; PATCH /api/v1/impersonation-requests/{id} {"requestStatus":1|4}
 *       (its receiver, while 0) grants or denies it: granted, its token is the receiver's access
 *       token until its new expiresAt (60 min on)
 *   DELETE /api/v1/{type}/{id} (type events-notifications-zones|cameras|doorbells) -> 204, or 404
 *   POST /api/v1/{type} {"data":{"type","attributes":{"deviceId",..}}} -> 201 {"data":..with "id"..}
 *   PATCH /api/v1/{type}/{id} {"data":{"attributes":{..}}} -> {"data":..the attributes merged..}, or 404
 *   Account users (changing another user takes uType bit 32; 403/404/409 when refused):
 *   GET /api/v1/users (above); GET /api/v1/usernames/{name} -> {"data":{"exists"}}; POST /api/v1/users {username,password,email,
 *       nameFirst,nameLast,uType} -> {"data":<the new user>}; PATCH /api/v1/users/{id} {nameFirst,nameLast,
 *       email,password+currentPassword}; DELETE /api/v1/users/{id}; POST /api/v1/users/{id}/login
 *       {username,password,email} (PIN-only user) | /type {userType} -> {"result":{"success"}}
 *   POST /api/v1/devices-users {deviceId,userId} -> {"data":{"id":"<deviceId>:<userId>"}}; DELETE
 *       /api/v1/devices-users/{id}; POST|DELETE /api/v1/devices-users/{id}/panel-user/{n} links|unlinks
 *       (a "cloudUsers" device gets a panel user per granted user and loses it with the access)
 *   PATCH /api/v1/helix-users/{deviceId}:{n} {fobNumber,authMaster,authBypassZones,allowLevel1..8,pin};
 *       POST /api/v1/devices/{id}/pin-check {pin} -> {"data":{"valid"}}: minimumPinSize to
 *       maxAccessCodeLength digits, no other user's PIN a prefix of it or it of one;
 *       DELETE /api/v1/devices/{id}/sensors/{hex id} unenrolls a fob, zone, pinpad or siren
 * A new route is one line in the static block: route(method, pathRegex, needsToken, handler).
 *
 * WebSocket: wss://host:port/ws/v1?access_token=<token> (a bad token gets 401 to the upgrade).
 * Frames are JSON text; a trailing "\r\n" is allowed.
 *   server on connect: {"channel":"*","sessionId":<id>,"message":"ready"}
 *   client: {"channel":"device.helix"|"device.status"|"device.keypad","subscribe":{"deviceId"}}
 *           {"channel":"event","subscribe":{"event":{"name":"device.signal.new","params":{"deviceId"}}}}
 *   server: the same frame with "consumerTag" added in "subscribe"; for a device the user may not
 *           use {"channel","event":{"deviceId"},"error":{"detail"}}. Then on device.status
 *           {"channel":"device.status","event":{"deviceId","data":{"online","suspended"}}}, on
 *           device.keypad {"channel":"device.keypad","event":{"deviceId","data":{"line1","line2","lights"}}}
 *   client: {"channel":<ch>,"unsubscribe":{"consumerTag"}} -> echoed back
 *   client: {"channel":"device.keypad","send":{"deviceId","keys"}} -> the keypad's display event
 *   client: {"channel":"device.helix","send":{"deviceId","cmdrsp","payload","requestId"[,"bypassCache"]}}
 *   server, to every session subscribed to that device's device.helix:
 *           {"channel":"device.helix","event":{"deviceId","data":{"cmdrsp","requestId","payload"}}}
 *     requestMfd [{name[,indexFirst,indexLast[,indexFirst2,indexLast2]]}] -> one "sendMfd" holding
 *       {name,value} or {name,items:[{index,value}]} per known name (empty slot: value null), or
 *       "ack" when no name is known.
 *     writeMfd [{name,value|items}] -> "ack", then a "sendMfd" push of the changed names over their
 *       whole range (+ highestUsedIndexes when a count changed). Names: panelName, entryDelay,
 *       exitDelay, panelAudioVolumes, panelLedBrightness, timeOptions, locationCoordinates,
 *       partitionName, partitionArmingLevelEnable, zoneName, zoneOptions, mobileDeviceName,
 *       touchpadName, localSceneNames, zwaveDeviceNames, userConfigurationGlobal,
 *       partitionUserConfiguration, armingLevel, forceArm, silenceTroubleBeeps,
 *       zoneBypass, zoneUnbypass, localScenesId (id 254 adds, remove:true deletes; scene id = slot),
 *       addActionsToLocalScene, addTriggersToLocalScene, removeActionsFromScene,
 *       removeTriggersFromScene (sceneIndex 255 = all scenes), modifySceneTriggerFlags.
 *     direct commands (payload object): zoneBypass, partitionArmingLevelChange,
 *       changeArmingLevelUsingCode, silenceTroubleBeeps, sensorReset, chimeControl
 *       -> "ack" + "sendMfd" push of zoneStatus, partitionStatus, systemStatus; or "nak"
 *       {"nakReasons":[{"reason":"Invalid Access Code"|"Invalid User Number"|"Bypass Not Allowed"|
 *       "Protest Open Zones"|"Zone Bypass Failed"|"Invalid Arming Level"}]};
 *       initiateCommTest -> "ack" + {"channel":"event","event":{"name":"device.signal.new",
 *       "deviceId","data":{"contactIdEventCode","partition"}}} to device.signal.new subscribers;
 *       virtualKeypadOutput -> "virtualKeypadOutput" {ready,armed,power,fire,bypass,cancel,chime,
 *       exit,stay,status,display:"top\r\nbottom"}; any other command -> "ack".
 *     sendLocalZwave [{cmd,nodeId?,data?}] -> "sendLocalZwave" [{cmd,nodeId,status,data}] for
 *       nodeList, getNetworkInfo, getS2Dsk, getProtocolInfo, getNodeCmdClasses, getManufacturerInfo,
 *       checkOnlineStatus, getLastKnownOnlineStatus, doorLockUserCodeGet/Set, <state>Get|GetState|Set
 *       (doorLock, switchBinary, basic, battery, ..), generalGetValue (the node's stored
 *       "<x>Report"); an unknown node gets data {"errorType":"nodeNotFound"}; "ack" if none applies.
 */
package cloud;

import com.google.gson.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class CloudStub {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final List<String> ALL_RIGHTS = List.of(("allOff,away,bypassZones,confirmAlarms,controlChimeMode,controlOutputs,"
            + "disarm,level1,level2,level3,level4,level5,level6,level7,level8,manageScenes,manageUsers,manageZwaveDevices,masterUser,"
            + "night,silenceTroubleBeeps,stay,systemTest,viewHistory,zoneSensorReset").split(","));
    private static final String[][] COUNTS = {{"fobIndex", "fobs"}, {"mobileDeviceIndex", "touchpads"}, {"localSceneIndex", "scenes"},
            {"localSceneActionIndex", "sceneActions"}, {"localSceneTriggerIndex", "sceneTriggers"}, {"userIndex", "users"},
            {"zoneIndex", "zones"}, {"pinpadIndex", "pinpads"}, {"partitionIndex", "partitions"}, {"wirelessSirenIndex", "sirens"},
            {"zwaveNameIndex", "zwave.nodes"}};
    private static final String[][] ZONE_FLAGS = {{"openZones", "open"}, {"bypassedZones", "bypassed"}, {"tamperZones", "tamper"},
            {"lowBatteryZones", "lowBatteryTrouble"}, {"alarmZones", "alarm"}, {"supervisoryZones", "supervisoryTrouble"}};
    private static final List<String> TROUBLES = List.of("tamper", "lowBatteryTrouble", "supervisoryTrouble", "generalTrouble",
            "hardwiredZoneTrouble", "sensorEolTrouble", "sensorMalfunctionTrouble");
    private static final Map<String, Integer> LEVELS = Map.of("disarm", 1, "arm", 2, "stay", 2, "night", 3, "motion", 3, "away", 4, "allOff", 5);
    private static final Map<String, String> PUSH_AS = Map.of("touchpadName", "touchpadConfiguration", "localSceneNames", "localScenesId");
    private static final Set<String> INTERNAL = Set.of("status", "zwave", "partitions", "zones", "users", "fobs", "pinpads", "sirens",
            "touchpads", "scenes", "sceneActions", "sceneTriggers");
    // MFD name -> "collection|field path|projected keys"; "$x" fields are computed
    private static final Map<String, String> MFD = new HashMap<>();
    private static final Set<String> WRITABLE = new HashSet<>(List.of("panelName", "entryDelay", "exitDelay", "panelAudioVolumes",
            "panelLedBrightness", "timeOptions", "locationCoordinates"));
    private static final List<Route> ROUTES = new ArrayList<>();
    private static final Set<Socket> sSockets = ConcurrentHashMap.newKeySet();
    private static final List<Session> sSessions = new CopyOnWriteArrayList<>();
    private static final Map<String, Object[]> sTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> sRefreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> sImpersonations = new ConcurrentHashMap<>();
    public static long sTokenTtl = Long.getLong("cloudstub.tokenTtl", 3600L);
    static JsonObject sData;
    private static ServerSocket sServer;
    private static ExecutorService sPool;

    static {
        mfd("partitions|name", "partitionName*");
        mfd("partitions|panelOptions", "partitionPanelOptions");
        mfd("partitions|levels", "partitionArmingLevelEnable*");
        mfd("partitions|$status", "partitionStatus");
        mfd("zones|cfg", "zoneConfiguration", "partitionZoneConfiguration");
        mfd("zones|cfg.zoneName", "zoneName*");
        mfd("zones|cfg|id,deviceType", "zoneId");
        mfd("zones|cfg|alarmReportDelayEnabled,alarmType,bypassAllowed,chimeClose,chimeOpen,restoralReportNeeded,sirenType,supervisionType",
                "zoneOptions*");
        mfd("zones|status", "zoneStatus");
        mfd("users|displayName", "userDisplayName");
        mfd("users|partitions", "userPartitionAssignment");
        mfd("users|$config", "userConfigurationGlobal");
        mfd("users|$pin", "userPin");
        mfd("users|$rights", "partitionUserConfiguration");
        mfd("fobs||id,deviceType,fobName,fobSort", "fobId");
        mfd("fobs|partitions", "fobPartitionAssignment");
        mfd("fobs|status", "keyfobStatus");
        mfd("pinpads|cfg", "wirelessPinpadConfig", "partitionWirelessPinpadConfig");
        mfd("pinpads|status", "wirelessPinpadStatus", "partitionWirelessPinpadStatus");
        mfd("sirens|cfg", "wirelessSirenConfig", "partitionWirelessSirenConfig");
        mfd("sirens|status", "wirelessSirenStatus", "partitionWirelessSirenStatus");
        mfd("touchpads|cfg", "touchpadConfiguration", "mobileDeviceConfig");
        mfd("touchpads|cfg.name", "mobileDeviceName*", "touchpadName*");
        mfd("touchpads|status", "touchpadStatus", "mobileDeviceStatus");
        mfd("touchpads|versions", "touchpadVersions", "mobileDeviceVersions");
        mfd("touchpads|settings", "mobileDeviceSettingsEx", "mobileDeviceSettings");
        mfd("scenes|", "localScenesId");
        mfd("scenes|name", "localSceneNames*");
        mfd("sceneActions|", "localSceneActions");
        mfd("sceneTriggers|", "localSceneTriggers");
        mfd("zwave.nodes|name", "zwaveDeviceNames*");

        CameraRoutes.register();
        route("POST", "/oauth/token", false, CloudStub::token);
        route("GET", "/api/v1/users/self", true, r -> obj("data", resource(r.user, "users")));
        route("GET", "/api/v1/devices", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonElement d : sData.getAsJsonArray("devices")) {
                if (visible(r.user, d.getAsJsonObject()) && matches(r, d, str(d, "deviceId"), "deviceId", "friendlyName", "mac")) {
                    out.add(resource(d.getAsJsonObject(), "devices"));
                }
            }
            return obj("data", out);
        });
        route("GET", "/api/v1/devices/([^/]+)", true, r -> obj("data", resource(device(r.user, r.match.group(1)), "devices")));
        route("GET", "/api/v1/devices/([^/]+)/users", true, r -> deviceUsers(device(r.user, r.match.group(1)), false));
        route("GET", "/api/v1/devices/([^/]+)/helix-users", true, r -> deviceUsers(device(r.user, r.match.group(1)), true));
        route("GET", "/api/v1/users/([^/]+)/preferences", true, CloudStub::preferences);
        route("POST", "/api/v1/users/([^/]+)/preferences", true, r -> {
            preferences(r);
            JsonElement value = JsonParser.parseString(str(r.body, "value"));
            if (bool(r.body, "allUsers") && num(r.user, "uType", 0) == 96) {
                sData.getAsJsonObject("preferences").add(str(r.body, "key"), value);
                for (JsonElement e : sData.getAsJsonArray("users")) {
                    if (account(e).equals(str(r.user, "id")) && o(e, "preferences") != null) {
                        o(e, "preferences").remove(str(r.body, "key"));
                    }
                }
            } else {
                if (o(r.user, "preferences") == null) {
                    r.user.add("preferences", new JsonObject());
                }
                o(r.user, "preferences").add(str(r.body, "key"), value);
            }
            return preferences(r);
        });
        route("GET", "/api/v1/dealers/([^/]+)/branding", true, r -> {
            JsonObject dealer = userById(r.match.group(1));
            if (dealer == null || !dealer.has("branding")) {
                throw new Fail(404, "No dealer " + r.match.group(1));
            }
            return obj("data", obj("id", r.match.group(1), "type", "branding", "attributes", dealer.get("branding")));
        });
        route("GET", "/api/v1/users", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : sData.getAsJsonArray("users")) {
                if (userVisible(r.user, e) && matches(r, e, str(e, "id"), "username", "nameFirst", "nameLast", "email")) {
                    out.add(resource(e.getAsJsonObject(), "users"));
                }
            }
            return obj("data", out);
        });
        route("GET", "/api/v1/users/([^/]+)/devices", true, r -> {
            JsonObject user = userById(r.match.group(1));
            if (user == null || !userVisible(r.user, user)) {
                throw new Fail(404, "No user " + r.match.group(1));
            }
            JsonArray out = new JsonArray();
            for (String id : user.getAsJsonObject("devices").keySet()) {
                out.add(obj("id", str(user, "id") + ":" + id, "type", "users-devices", "attributes", obj("userId", str(user, "id"),
                        "deviceId", id, "programId", num(device(r.user, id), "programId", 0))));
            }
            return obj("data", out);
        });
        route("GET", "/api/v1/users/self/notifications", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonElement n : sData.getAsJsonArray("notifications")) {
                for (JsonElement d : sData.getAsJsonArray("devices")) {
                    if (str(d, "deviceId").equals(str(n, "attributes.deviceId")) && visible(r.user, d.getAsJsonObject())) {
                        out.add(n);
                    }
                }
            }
            return obj("data", out);
        });
        route("POST", "/api/v1/impersonation-requests", true, r -> {
            JsonObject receiver = userById(str(r.body, "receiverId"));
            if (!"dealer".equalsIgnoreCase(str(r.user, "userType")) || receiver == null || !userVisible(r.user, receiver)) {
                throw new Fail(403, "No access request to " + str(r.body, "receiverId") + " allowed");
            }
            JsonObject request = obj("id", UUID.randomUUID().toString(), "type", "impersonation-requests", "attributes", obj(
                    "requesterId", str(r.user, "id"), "receiverId", str(receiver, "id"), "accessMode", num(r.body, "accessMode", 0),
                    "requestStatus", 0, "token", UUID.randomUUID().toString(), "expiresAt", System.currentTimeMillis() + 900000L));
            sImpersonations.put(str(request, "id"), request);
            return new Resp(201, obj("data", request));
        });
        route("DELETE", "/api/v1/impersonation-requests/([^/]+)", true, r -> {
            JsonObject request = sImpersonations.get(r.match.group(1));
            if (request == null || !str(request, "attributes.requesterId").equals(str(r.user, "id"))) {
                throw new Fail(404, "No access request " + r.match.group(1));
            }
            sImpersonations.remove(r.match.group(1));
            sTokens.remove(str(request, "attributes.token"));
            return null;
        });
        route("GET", "/api/v1/impersonation-requests", true, r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject request : sImpersonations.values()) {
                if (mine(r.user, request)) {
                    out.add(request);
                }
            }
            out.sort(Comparator.comparingLong(q -> -get(q, "attributes.expiresAt").getAsLong()));
            return obj("data", out);
        });
        route("GET", "/api/v1/impersonation-requests/([^/]+)", true, r -> obj("data", request(r)));
        route("PATCH", "/api/v1/impersonation-requests/([^/]+)", true, r -> {
            JsonObject attributes = o(request(r), "attributes");
            int status = num(r.body, "requestStatus", 0);
            if (!str(attributes, "receiverId").equals(str(r.user, "id")) || num(attributes, "requestStatus", 0) != 0 || status != 1 && status != 4) {
                throw new Fail(409, "Only its receiver grants (1) or denies (4) a pending request");
            }
            attributes.addProperty("requestStatus", status);
            if (status == 1) {
                long end = System.currentTimeMillis() + 3600000L;
                attributes.addProperty("expiresAt", end);
                sTokens.put(str(attributes, "token"), new Object[]{str(r.user, "id"), end});
            }
            return obj("data", request(r));
        });
        route("DELETE", "/api/v1/(events-notifications-[a-z]+)/([^/]+)", true, r -> {
            JsonArray all = sData.getAsJsonArray("notifications");
            for (int i = 0; i < all.size(); i++) {
                if (str(all.get(i), "id").equals(r.match.group(2)) && str(all.get(i), "type").equals(r.match.group(1))) {
                    device(r.user, str(all.get(i), "attributes.deviceId"));
                    all.remove(i);
                    return null;
                }
            }
            throw new Fail(404, "No notification " + r.match.group(2));
        });
        route("POST", "/api/v1/(events-notifications-[a-z]+)", true, r -> {
            JsonObject n = o(r.body, "data");
            device(r.user, str(n, "attributes.deviceId"));
            n.addProperty("id", UUID.randomUUID().toString());
            n.addProperty("type", r.match.group(1));
            sData.getAsJsonArray("notifications").add(n);
            return new Resp(201, obj("data", n));
        });
        route("PATCH", "/api/v1/(events-notifications-[a-z]+)/([^/]+)", true, r -> {
            for (JsonElement n : sData.getAsJsonArray("notifications")) {
                if (str(n, "id").equals(r.match.group(2)) && str(n, "type").equals(r.match.group(1))) {
                    device(r.user, str(n, "attributes.deviceId"));
                    o(r.body, "data.attributes").entrySet().forEach(e -> o(n, "attributes").add(e.getKey(), e.getValue()));
                    return obj("data", n);
                }
            }
            throw new Fail(404, "No notification " + r.match.group(2));
        });
        route("GET", "/api/v1/usernames/([^/]+)", true, r -> obj("data", obj("exists", userByName(r.match.group(1)) != null)));
        route("POST", "/api/v1/users", true, CloudStub::addUser);
        route("PATCH", "/api/v1/users/([^/]+)", true, CloudStub::updateUser);
        route("DELETE", "/api/v1/users/([^/]+)", true, CloudStub::updateUser);
        route("POST", "/api/v1/users/([^/]+)/(login|type)", true, CloudStub::updateUser);
        route("POST", "/api/v1/devices-users", true, CloudStub::deviceUser);
        route("DELETE", "/api/v1/devices-users/([^/:]+):([^/]+)", true, CloudStub::deviceUser);
        route("POST", "/api/v1/devices-users/([^/:]+):([^/]+)/panel-user/(\\d+)", true, CloudStub::deviceUser);
        route("DELETE", "/api/v1/devices-users/([^/:]+):([^/]+)/panel-user/(\\d+)", true, CloudStub::deviceUser);
        route("PATCH", "/api/v1/helix-users/([^/:]+):(\\d+)", true, CloudStub::panelUser);
        route("POST", "/api/v1/devices/([^/]+)/pin-check", true, CloudStub::panelUser);
        route("DELETE", "/api/v1/devices/([^/]+)/sensors/([0-9A-Fa-f]+)", true, r -> {
            JsonObject p = o(device(r.user, r.match.group(1)), "panel");
            for (String[] k : new String[][]{{"fobs", "id"}, {"zones", "cfg.id"}, {"pinpads", "cfg.id"}, {"sirens", "cfg.id"}}) {
                JsonArray slots = arr(get(p, k[0]));
                for (int i = 0; i < slots.size(); i++) {
                    if (element(slots, i) != null && num(slots.get(i), k[1], -1) == Long.parseLong(r.match.group(2), 16)) {
                        slots.set(i, JsonNull.INSTANCE);
                        return null;
                    }
                }
            }
            throw new Fail(404, "No sensor " + r.match.group(2));
        });
    }

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** One REST call: match holds the path groups, user the signed-in account user. */
    public static final class Req {
        public String method;
        public Matcher match;
        public Map<String, String> query, headers;
        public JsonObject body, user;
    }

    /** png, when set, is sent instead of the body, as image/png. */
    public record Resp(int code, JsonElement body, byte[] png) {
        public Resp(int code, JsonElement body) {
            this(code, body, null);
        }
    }

    private record Route(String method, Pattern path, boolean auth, Handler handler) {
    }

    /** Thrown to answer with an error status (REST) or a nak with this reason (panel). */
    public static final class Fail extends RuntimeException {
        final int mCode;

        public Fail(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private static final class Session {
        final String mId = UUID.randomUUID().toString();
        final Map<String, String> mSubscriptions = new ConcurrentHashMap<>();
        final OutputStream mOut;
        final JsonObject mUser;

        Session(OutputStream out, JsonObject user) {
            mOut = out;
            mUser = user;
        }

        synchronized void frame(int opcode, byte[] payload) {
            int n = payload.length;
            byte[] head = n < 126 ? new byte[]{(byte) (0x80 | opcode), (byte) n}
                    : n < 65536 ? new byte[]{(byte) (0x80 | opcode), 126, (byte) (n >> 8), (byte) n}
                    : new byte[]{(byte) (0x80 | opcode), 127, 0, 0, 0, 0, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
            try {
                mOut.write(head);
                mOut.write(payload);
                mOut.flush();
            } catch (IOException e) {
                sSessions.remove(this);
            }
        }

        void send(JsonObject message) {
            frame(1, GSON.toJson(message).getBytes(UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "stubs/server/data.json");
        System.out.println("cloud stub on https://127.0.0.1:" + port + " (wss://127.0.0.1:" + port + "/ws/v1)");
        Thread.currentThread().join();
    }

    public static synchronized int start(int port, String keyStore, String password, String dataFile) throws Exception {
        stop();
        sData = JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject();
        for (JsonElement d : sData.getAsJsonArray("devices")) {
            for (JsonElement u : arr(get(d, "panel.users"))) {
                normalizeRights(u);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        final ServerSocket server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stub");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    try {
                        pool.execute(() -> serve(socket));
                    } catch (RejectedExecutionException e) {
                        // accepted while stop() ran: closed, so the client is not left waiting
                        socket.close();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        sServer = server;
        sPool = pool;
        return server.getLocalPort();
    }

    public static synchronized void stop() {
        if (sServer == null) {
            return;
        }
        List<Closeable> open = new ArrayList<>(sSockets);
        open.add(sServer);
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
        sPool.shutdownNow();
        sSessions.clear();
        sTokens.clear();
        sRefreshTokens.clear();
        sServer = null;
    }

    public static void route(String method, String pathRegex, boolean needsToken, Handler handler) {
        ROUTES.add(new Route(method, Pattern.compile(pathRegex), needsToken, handler));
    }

    private static void mfd(String spec, String... names) {
        for (String name : names) {
            MFD.put(name.replace("*", ""), spec);
            if (name.endsWith("*")) {
                WRITABLE.add(name.replace("*", ""));
            }
        }
    }

    //region HTTP and WebSocket transport
    private static void serve(Socket socket) {
        sSockets.add(socket);
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h; (h = readLine(in)) != null && h.indexOf(':') > 0; ) {
                    headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
                }
                URI uri = URI.create(request[1]);
                if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                    webSocket(in, out, uri.getPath(), form(uri.getRawQuery()), headers);
                    return;
                }
                // Only a body announced by Content-Length is read, and a chunked request body is
                // not decoded. An HTTP/1.1 server must parse chunked transfer coding, but here the
                // chunk lines are left in the stream and read as the next request line.
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String method = headers.getOrDefault("x-http-method-override", request[0]).toUpperCase(Locale.ROOT);
                Resp resp = handle(method, uri.getPath(), form(uri.getRawQuery()), headers, new String(body, UTF_8));
                byte[] bytes = resp.png() != null ? resp.png() : resp.body() == null || method.equals("HEAD") ? new byte[0]
                        : GSON.toJson(resp.body()).getBytes(UTF_8);
                // Every reply gets a Content-Length, 204 replies included, and the 401 and 405
                // error replies carry no WWW-Authenticate or Allow header. HTTP forbids
                // Content-Length on a 204 and requires WWW-Authenticate on a 401 and Allow on a
                // 405.
                out.write(("HTTP/1.1 " + resp.code() + (resp.code() < 400 ? " OK" : " Error") + "\r\nContent-Type: "
                        + (resp.png() != null ? "image/png" : "application/json") + "\r\n"
                        + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(ISO_8859_1));
                out.write(bytes);
                out.flush();
            }
        } catch (Exception e) {
            // the connection ends
        } finally {
            sSockets.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(ISO_8859_1);
            } else if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(ISO_8859_1);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return map;
    }

    private static void webSocket(InputStream in, OutputStream out, String path, Map<String, String> query, Map<String, String> headers)
            throws Exception {
        JsonObject user = path.equals("/ws/v1") ? userForToken(query.get("access_token")) : null;
        if (user == null) {
            // This refused upgrade sends no WWW-Authenticate header either, though HTTP requires
            // one on every 401 reply.
            out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
            out.flush();
            return;
        }
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept
                + "\r\n\r\n").getBytes(ISO_8859_1));
        Session session = new Session(out, user);
        sSessions.add(session);
        try {
            session.send(obj("channel", "*", "sessionId", session.mId, "message", "ready"));
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (int b0, b1; (b0 = in.read()) >= 0 && (b1 = in.read()) >= 0; ) {
                long length = b1 & 0x7F;
                byte[] extended = in.readNBytes(length == 126 ? 2 : length == 127 ? 8 : 0);
                for (int i = 0; i < extended.length; i++) {
                    length = (i == 0 ? 0 : length << 8) | (extended[i] & 0xFF);
                }
                // A client frame without a mask is accepted and its payload is used as sent. A
                // WebSocket server must instead close the connection when a client frame is not
                // masked.
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] payload = in.readNBytes((int) length);
                for (int i = 0; mask != null && i < payload.length; i++) {
                    payload[i] ^= mask[i & 3];
                }
                int opcode = b0 & 0x0F;
                if (opcode == 8) {
                    session.frame(8, payload);
                    return;
                } else if (opcode == 9) {
                    session.frame(10, payload);
                } else if (opcode <= 2) {
                    message.write(payload);
                    if ((b0 & 0x80) != 0) {
                        String text = message.toString(UTF_8).trim();
                        message.reset();
                        try {
                            onMessage(session, JsonParser.parseString(text).getAsJsonObject());
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            sSessions.remove(session);
        }
    }

    private static void publish(String key, JsonObject message) {
        for (Session s : sSessions) {
            if (s.mSubscriptions.containsValue(key)) {
                s.send(message);
            }
        }
    }

    private static void event(String channel, String deviceId, JsonObject data) {
        publish(channel + "|" + deviceId, obj("channel", channel, "event", obj("deviceId", deviceId, "data", data)));
    }

    private static void reply(String deviceId, String cmdrsp, String requestId, JsonElement payload) {
        JsonObject data = obj("cmdrsp", cmdrsp, "requestId", requestId);
        if (payload != null) {
            data.add("payload", payload);
        }
        event("device.helix", deviceId, data);
    }
    //endregion

    //region REST
    private static Resp handle(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
        boolean pathKnown = false;
        for (Route route : ROUTES) {
            Matcher m = route.path().matcher(path);
            pathKnown |= m.matches();
            if (!m.matches() || !route.method().equals(method.equals("HEAD") ? "GET" : method)) {
                continue;
            }
            Req req = new Req();
            req.method = method;
            req.match = m;
            req.query = query;
            req.headers = headers;
            String auth = headers.getOrDefault("authorization", "");
            req.user = userForToken(auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null);
            if (req.user == null && route.auth()) {
                return error(401, "Unauthorized", "Missing or unknown access token");
            }
            try {
                req.body = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : GSON.toJsonTree(form(body.trim())).getAsJsonObject();
                Object result = route.handler().handle(req);
                return result instanceof Resp ? (Resp) result : new Resp(result == null ? 204 : 200, (JsonElement) result);
            } catch (Fail f) {
                return error(f.mCode, f.mCode == 404 ? "Not Found" : "Error", f.getMessage());
            } catch (Exception e) {
                return error(400, "Bad Request", String.valueOf(e));
            }
        }
        return pathKnown ? error(405, "Method Not Allowed", method) : error(404, "Not Found", path);
    }

    private static Resp error(int code, String title, String detail) {
        return new Resp(code, obj("errors", List.of(obj("status", String.valueOf(code), "title", title, "detail", detail))));
    }

    private static Object token(Req r) {
        JsonObject user = null;
        if ("refresh_token".equals(str(r.body, "grant_type")) || r.body.has("refresh_token")) {
            user = userById(sRefreshTokens.remove(str(r.body, "refresh_token")));
        } else {
            for (JsonElement e : sData.getAsJsonArray("users")) {
                if (str(e, "username").equalsIgnoreCase(str(r.body, "username")) && str(e, "password").equals(str(r.body, "password"))) {
                    user = e.getAsJsonObject();
                }
            }
        }
        if (user == null) {
            return new Resp(400, obj("error", "invalid_grant", "error_description", "Bad username, password or refresh token"));
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        sTokens.put(access, new Object[]{str(user, "id"), System.currentTimeMillis() + sTokenTtl * 1000});
        sRefreshTokens.put(refresh, str(user, "id"));
        return obj("access_token", access, "refresh_token", refresh, "expires_in", sTokenTtl, "token_type", "bearer", "user_id", str(user, "id"));
    }

    private static JsonObject userForToken(String token) {
        Object[] t = token == null ? null : sTokens.get(token);
        return t == null || (Long) t[1] < System.currentTimeMillis() ? null : userById((String) t[0]);
    }

    private static JsonObject userById(String id) {
        for (JsonElement e : sData.getAsJsonArray("users")) {
            if (str(e, "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject userByName(String username) {
        for (JsonElement e : sData.getAsJsonArray("users")) {
            if (str(e, "username").equalsIgnoreCase(username)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A user of the caller's account; changing another user takes an account user (uType bit 32). */
    private static JsonObject member(Req r, String id) {
        JsonObject u = userById(id);
        if (u == null || u != r.user && (str(u, "parentId").isEmpty() || !str(u, "parentId").equals(str(r.user, "parentId")))) {
            throw new Fail(404, "No user " + id);
        } else if (u != r.user && (num(r.user, "uType", 0) & 32) == 0) {
            throw new Fail(403, "Only account users manage users");
        }
        return u;
    }

    private static synchronized Object addUser(Req r) {
        if ((num(r.user, "uType", 0) & 32) == 0 || str(r.user, "parentId").isEmpty()) {
            throw new Fail(403, "Only account users add users");
        } else if (str(r.body, "username").isEmpty() || userByName(str(r.body, "username")) != null) {
            throw new Fail(409, "Username not available");
        }
        boolean accountUser = (num(r.body, "uType", 64) & 32) != 0;
        JsonObject u = obj("id", "u-" + UUID.randomUUID().toString().substring(0, 8), "password", str(r.body, "password"),
                "uType", accountUser ? 32 : 64, "userType", accountUser ? "user" : "subUser", "dealerId", str(r.user, "dealerId"),
                "parentId", str(r.user, "parentId"), "devices", new JsonObject());
        for (String k : List.of("username", "nameFirst", "nameLast", "email")) {
            u.addProperty(k, str(r.body, k));
        }
        sData.getAsJsonArray("users").add(u);
        return obj("data", resource(u, "users"));
    }

    /** PATCH or DELETE a user, or POST its login (a PIN-only user gets one) or its type ("user"/"subUser"). */
    private static synchronized Object updateUser(Req r) {
        JsonObject u = member(r, r.match.group(1));
        boolean fixed = u == r.user || num(u, "uType", 0) == 96;
        boolean pinOnly = (num(u, "uType", 0) & 256) != 0;
        boolean ok;
        if (r.method.equals("DELETE") && !fixed) {
            for (String deviceId : new ArrayList<>(u.getAsJsonObject("devices").keySet())) {
                unlink(u, deviceId);
            }
            sData.getAsJsonArray("users").remove(u);
            return null;
        } else if (r.method.equals("PATCH")) {
            if (r.body.has("password") && !str(u, "password").equals(str(r.body, "currentPassword"))) {
                throw new Fail(403, "Wrong password");
            }
            for (String k : List.of("nameFirst", "nameLast", "email", "password")) {
                if (r.body.has(k)) {
                    u.addProperty(k, str(r.body, k));
                }
            }
            return obj("data", resource(u, "users"));
        } else if (r.method.equals("DELETE")) {
            throw new Fail(403, "The owner and oneself are not deleted");
        } else if (r.match.group(2).equals("login")) {
            ok = pinOnly && !str(r.body, "username").isEmpty() && userByName(str(r.body, "username")) == null;
            if (ok) {
                for (String k : List.of("username", "password", "email")) {
                    u.addProperty(k, str(r.body, k));
                }
                u.addProperty("uType", 64);
                u.addProperty("userType", "subUser");
            }
        } else {
            ok = !pinOnly && !fixed;
            if (ok) {
                u.addProperty("uType", "user".equals(str(r.body, "userType")) ? 32 : 64);
                u.addProperty("userType", "user".equals(str(r.body, "userType")) ? "user" : "subUser");
            }
        }
        return obj("result", obj("success", ok));
    }

    /**
     * POST grants a user a device, DELETE takes it away; with a panel user number they link or
     * unlink it. A device whose panel users the cloud keeps ("cloudUsers") gets a panel user per
     * granted user, and loses it with the access.
     */
    private static synchronized Object deviceUser(Req r) {
        boolean grant = r.match.groupCount() == 0;
        String deviceId = grant ? str(r.body, "deviceId") : r.match.group(1);
        JsonObject device = device(r.user, deviceId);
        JsonObject user = member(r, grant ? str(r.body, "userId") : r.match.group(2));
        JsonObject links = user.getAsJsonObject("devices");
        JsonArray panelUsers = arr(get(device, "panel.users"));
        if (grant) {
            if (!links.has(deviceId)) {
                links.addProperty(deviceId, !bool(device, "cloudUsers") ? -1 : alloc(panelUsers, normalizeRights(obj("displayName",
                        str(user, "nameFirst"), "pin", "", "partitions", List.of(true), "userFobNumber", 0, "version", 1,
                        "rights", List.of("level1", "level2")))));
            }
            return obj("data", obj("id", deviceId + ":" + str(user, "id"), "type", "devices-users",
                    "attributes", obj("deviceId", deviceId, "userId", str(user, "id"))));
        } else if (!links.has(deviceId)) {
            throw new Fail(404, "No access to " + deviceId);
        } else if (r.match.groupCount() == 2) {
            unlink(user, deviceId);
            return null;
        }
        int n = Integer.parseInt(r.match.group(3));
        if (r.method.equals("DELETE") ? num(links, deviceId, -1) != n : element(panelUsers, n) == null || linked(deviceId, n)) {
            throw new Fail(409, "Panel user " + n + " can't be " + (r.method.equals("DELETE") ? "unlinked" : "linked"));
        }
        links.addProperty(deviceId, r.method.equals("DELETE") ? -1 : n);
        return null;
    }

    private static boolean linked(String deviceId, int n) {
        for (JsonElement u : sData.getAsJsonArray("users")) {
            if (num(get(u, "devices"), deviceId, -1) == n) {
                return true;
            }
        }
        return false;
    }

    private static void unlink(JsonObject user, String deviceId) {
        for (JsonElement d : sData.getAsJsonArray("devices")) {
            if (str(d, "deviceId").equals(deviceId) && bool(d, "cloudUsers") && num(get(user, "devices"), deviceId, -1) >= 0) {
                d.getAsJsonObject().getAsJsonObject("panel").getAsJsonArray("users").set(num(get(user, "devices"), deviceId, -1), JsonNull.INSTANCE);
            }
        }
        user.getAsJsonObject("devices").remove(deviceId);
    }

    /**
     * PATCH a panel user ("deviceId:userNumber") with fobNumber, authMaster, authBypassZones,
     * allowLevel1..8 and pin; or check whether a PIN may be used on a device (data.valid): 4 to
     * maxAccessCodeLength digits that start with no other user's PIN.
     */
    private static synchronized Object panelUser(Req r) {
        JsonObject p = o(device(r.user, r.match.group(1)), "panel");
        JsonArray users = arr(get(p, "users"));
        JsonElement u = r.match.groupCount() == 1 ? null : element(users, Integer.parseInt(r.match.group(2)));
        String pin = str(r.body, "pin");
        boolean valid = pin.matches("\\d{" + num(p, "minimumPinSize", 4) + "," + num(p, "panelDefinition.maxAccessCodeLength", 8) + "}");
        for (JsonElement other : users) {
            String taken = other != u ? str(other, "pin") : "";
            valid &= taken.isEmpty() || !pin.startsWith(taken) && !taken.startsWith(pin);
        }
        if (r.match.groupCount() == 1) {
            return obj("data", obj("valid", valid));
        } else if (u == null || !pin.isEmpty() && !valid) {
            throw new Fail(u == null ? 404 : 409, "No such panel user, or the PIN is not available");
        }
        JsonObject user = u.getAsJsonObject();
        user.addProperty("userFobNumber", num(r.body, "fobNumber", num(u, "userFobNumber", 0)));
        user.addProperty("pin", pin.isEmpty() ? str(u, "pin") : pin);
        user.addProperty("version", num(u, "version", 0) + 1);
        String[][] flags = {{"authMaster", "masterUser"}, {"authBypassZones", "bypassZones"}, {"allowLevel1", "level1"}, {"allowLevel2", "level2"},
                {"allowLevel3", "level3"}, {"allowLevel4", "level4"}, {"allowLevel5", "level5"}, {"allowLevel6", "level6"},
                {"allowLevel7", "level7"}, {"allowLevel8", "level8"}};
        for (JsonElement partition : arr(user.get("rights"))) {
            for (String[] f : flags) {
                if (bool(r.body, f[0])) {
                    partition.getAsJsonObject().addProperty(f[1], true);
                } else if (r.body.has(f[0])) {
                    partition.getAsJsonObject().remove(f[1]);
                }
            }
        }
        return null;
    }

    private static boolean visible(JsonObject user, JsonObject device) {
        return user.getAsJsonObject("devices").has(str(device, "deviceId"))
                || "dealer".equalsIgnoreCase(str(user, "userType")) && str(device, "dealerId").equals(str(user, "dealerId"));
    }

    private static boolean mine(JsonObject user, JsonObject request) {
        return str(request, "attributes.requesterId").equals(str(user, "id")) || str(request, "attributes.receiverId").equals(str(user, "id"));
    }

    /** The path's access request, which the caller sent or received; else 404. */
    private static JsonObject request(Req r) {
        JsonObject request = sImpersonations.get(r.match.group(1));
        if (request == null || !mine(r.user, request)) {
            throw new Fail(404, "No access request " + r.match.group(1));
        }
        return request;
    }

    /** Users see their account's users; a dealer sees the users (not dealers) of its accounts. */
    private static boolean userVisible(JsonObject user, JsonElement other) {
        return "dealer".equalsIgnoreCase(str(user, "userType"))
                ? !"dealer".equalsIgnoreCase(str(other, "userType")) && str(other, "dealerId").equals(str(user, "dealerId"))
                : account(other).equals(account(user));
    }

    private static String account(JsonElement user) {
        return str(user, "parentId").isEmpty() ? str(user, "id") : str(user, "parentId");
    }

    /** Whether a record passes a list's filters: ?ids=a,b and ?search=text found in one of the fields. */
    private static boolean matches(Req r, JsonElement record, String id, String... fields) {
        if (r.query.containsKey("ids") && !List.of(r.query.get("ids").split(",")).contains(id)) {
            return false;
        }
        String search = r.query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        for (String field : fields) {
            if (str(record, field).toLowerCase(Locale.ROOT).contains(search)) {
                return true;
            }
        }
        return false;
    }

    /** The user's preferences (own id only): the account defaults, each overridden by the user's own. */
    private static JsonObject preferences(Req r) {
        if (!str(r.user, "id").equals(r.match.group(1))) {
            throw new Fail(404, "No user " + r.match.group(1));
        }
        JsonObject prefs = new JsonObject();
        sData.getAsJsonObject("preferences").entrySet().forEach(e -> {
            JsonElement own = get(r.user, "preferences." + e.getKey());
            prefs.add(e.getKey(), obj("inherited", own == null, "value", own != null ? own : e.getValue()));
        });
        return obj("data", obj("id", str(r.user, "id"), "type", "preferences", "attributes", obj("data", prefs)));
    }

    /** The device with this id if the user may use it, else a 404 failure. */
    public static JsonObject device(JsonObject user, String deviceId) {
        for (JsonElement d : sData.getAsJsonArray("devices")) {
            if (str(d, "deviceId").equals(deviceId) && visible(user, d.getAsJsonObject())) {
                return d.getAsJsonObject();
            }
        }
        throw new Fail(404, "No device " + deviceId);
    }

    /** JSON:API resource of a data file record, without its password, links and models. */
    public static JsonObject resource(JsonObject record, String type) {
        JsonObject attributes = record.deepCopy();
        for (String k : List.of("password", "devices", "panel", "keypad", "preferences")) {
            attributes.remove(k);
        }
        return obj("id", record.has("id") ? str(record, "id") : str(record, "deviceId"), "type", type, "attributes", attributes);
    }

    private static JsonObject deviceUsers(JsonObject device, boolean helix) {
        JsonArray out = new JsonArray();
        String id = str(device, "deviceId");
        for (JsonElement e : sData.getAsJsonArray("users")) {
            int n = num(get(e, "devices"), id, -2);
            JsonElement u = element(arr(get(device, "panel.users")), n);
            if (n == -2 || helix && u == null) {
                continue;
            }
            JsonObject a = obj("deviceId", id, "userId", str(e, "id"));
            for (String k : List.of("username", "nameFirst", "nameLast", "email", "uType", "userType")) {
                a.add(k, e.getAsJsonObject().get(k));
            }
            if (!helix) {
                if (n >= 0) {
                    a.addProperty("panelUserIndex", n);
                }
                out.add(obj("id", id + ":" + str(e, "id"), "type", "devices-users", "attributes", a));
                continue;
            }
            JsonObject rights = new JsonObject();
            for (JsonElement r : arr(get(u, "rights"))) {
                r.getAsJsonObject().keySet().forEach(k -> rights.addProperty(k, true));
            }
            a.addProperty("userNumber", n);
            a.addProperty("displayName", str(u, "displayName"));
            a.addProperty("pin", str(u, "pin"));
            a.addProperty("fobIndex", num(u, "userFobNumber", 0) - 1);
            a.add("rights", rights);
            out.add(obj("id", id + ":" + n, "type", "helix-users", "attributes", a));
        }
        return obj("data", out);
    }
    //endregion

    //region WebSocket channels
    private static void onMessage(Session session, JsonObject m) {
        String channel = str(m, "channel");
        JsonObject sub = o(m, "subscribe");
        JsonObject send = o(m, "send");
        String deviceId = str(send != null ? send : sub != null && sub.has("event") ? get(sub, "event.params") : sub, "deviceId");
        try {
            if (sub != null) {
                JsonObject device = device(session.mUser, deviceId);
                String tag = UUID.randomUUID().toString();
                session.mSubscriptions.put(tag, channel + (sub.has("event") ? ":" + str(sub, "event.name") : "") + "|" + deviceId);
                JsonObject confirm = sub.deepCopy();
                confirm.addProperty("consumerTag", tag);
                session.send(obj("channel", channel, "subscribe", confirm));
                if (channel.equals("device.status")) {
                    event(channel, deviceId, obj("online", bool(device, "online"), "suspended", bool(device, "suspended")));
                } else if (channel.equals("device.keypad") && device.has("keypad")) {
                    event(channel, deviceId, device.getAsJsonObject("keypad"));
                }
            } else if (m.has("unsubscribe")) {
                session.mSubscriptions.remove(str(m, "unsubscribe.consumerTag"));
                session.send(obj("channel", channel, "unsubscribe", m.get("unsubscribe")));
            } else if (send != null && channel.equals("device.keypad")) {
                event(channel, deviceId, o(device(session.mUser, deviceId), "keypad"));
            } else if (send != null && channel.equals("device.helix")) {
                JsonObject device = device(session.mUser, deviceId);
                synchronized (device) {
                    helix(device, send);
                }
            }
        } catch (Fail f) {
            session.send(obj("channel", channel, "event", obj("deviceId", deviceId), "error", obj("detail", f.getMessage())));
        }
    }

    private static void helix(JsonObject device, JsonObject rq) {
        String deviceId = str(device, "deviceId");
        String cmd = str(rq, "cmdrsp");
        String requestId = str(rq, "requestId");
        JsonObject p = o(device, "panel");
        JsonElement payload = rq.get("payload");
        JsonObject c = payload != null && payload.isJsonObject() ? payload.getAsJsonObject() : new JsonObject();
        JsonArray out = new JsonArray();
        if (p == null) {
            reply(deviceId, "nak", requestId, obj("nakReasons", List.of(obj("reason", "System Timeout"))));
            return;
        } else if (cmd.equals("requestMfd") || cmd.equals("sendLocalZwave")) {
            for (JsonElement e : arr(payload)) {
                JsonObject r = cmd.equals("sendLocalZwave") ? zwave(p, e.getAsJsonObject()) : mfd(p, str(e, "name"), e.getAsJsonObject());
                if (r != null) {
                    out.add(r);
                }
            }
            reply(deviceId, out.isEmpty() ? "ack" : cmd.equals("requestMfd") ? "sendMfd" : cmd, requestId, out.isEmpty() ? null : out);
            return;
        } else if (cmd.equals("virtualKeypadOutput")) {
            reply(deviceId, cmd, requestId, keypadOutput(p));
            return;
        }
        Set<String> changed = new LinkedHashSet<>();
        JsonElement counts = counts(p);
        try {
            switch (cmd) {
                case "writeMfd":
                    for (JsonElement e : arr(payload)) {
                        write(p, e.getAsJsonObject(), changed);
                    }
                    break;
                case "zoneBypass":
                    bypass(p, c, arr(c.get("zones")), "bypass".equals(str(c, "bypassType")), changed);
                    break;
                case "partitionArmingLevelChange":
                case "changeArmingLevelUsingCode":
                    String level = str(c, "armingLevel");
                    arm(p, c, c.has("armingLevelValue") ? num(c, "armingLevelValue", 1)
                            : level.matches("level[1-8]") ? level.charAt(5) - '0' : LEVELS.getOrDefault(level, -1), bool(c, "forceArm"), changed);
                    break;
                case "silenceTroubleBeeps":
                case "sensorReset":
                case "chimeControl":
                    partitionCommand(p, cmd, c, changed);
                    break;
                case "initiateCommTest":
                    publish("event:device.signal.new|" + deviceId, obj("channel", "event", "event", obj("name", "device.signal.new",
                            "deviceId", deviceId, "data", obj("contactIdEventCode", num(c, "contactIdEventCode", 0), "partition", num(c, "partition", 0)))));
                    break;
                default:
                    break;
            }
        } catch (Fail nak) {
            reply(deviceId, "nak", requestId, obj("nakReasons", List.of(obj("reason", nak.getMessage()))));
            return;
        }
        reply(deviceId, "ack", requestId, null);
        if (changed.contains("systemStatus") || changed.contains("partitionStatus")) {
            o(p, "status").addProperty("statusVersion", num(p, "status.statusVersion", 0) + 1);
        }
        for (String name : changed) {
            out.add(mfd(p, PUSH_AS.getOrDefault(name, name), null));
        }
        if (!counts.equals(counts(p))) {
            out.add(mfd(p, "highestUsedIndexes", null));
        }
        if (!out.isEmpty()) {
            reply(deviceId, "sendMfd", requestId, out);
        }
    }
    //endregion

    //region Panel model: reads
    private static JsonObject mfd(JsonObject p, String name, JsonObject rq) {
        JsonObject r = obj("name", name);
        String[] spec = (MFD.getOrDefault(name, "|") + "||").split("\\|", -1);
        JsonElement v = name.equals("highestUsedIndexes") ? counts(p) : name.equals("statusVersion") ? get(p, "status.statusVersion")
                : name.equals("systemStatus") || name.equals("panelStatus") ? systemStatus(p, name.equals("panelStatus"))
                : MFD.containsKey(name) ? get(p, spec[0]) : INTERNAL.contains(name) ? null : p.get(name);
        if (v == null || v.isJsonNull()) {
            return null;
        } else if (!v.isJsonArray()) {
            r.add("value", v);
            return r;
        }
        JsonArray all = v.getAsJsonArray();
        JsonArray items = new JsonArray();
        int last = rq == null || !rq.has("indexLast") ? all.size() - 1 : num(rq, "indexLast", 0);
        for (int i = Math.max(0, rq == null ? 0 : num(rq, "indexFirst", 0)); i <= last && i < all.size(); i++) {
            JsonElement e = all.get(i);
            if (!spec[1].equals("$rights")) {
                items.add(obj("index", i, "value", e.isJsonNull() ? null : item(p, e, spec[1], spec[2], i)));
            } else if (e.isJsonObject()) {
                JsonArray rights = new JsonArray();
                int lastPartition = rq == null || !rq.has("indexLast2") ? p.getAsJsonArray("partitions").size() - 1 : num(rq, "indexLast2", 0);
                for (int k = rq == null ? 0 : num(rq, "indexFirst2", 0); k <= lastPartition; k++) {
                    JsonElement flags = element(arr(get(e, "rights")), k);
                    rights.add(obj("index", k, "value", flags != null ? flags : new JsonObject()));
                }
                items.add(obj("index", i, "items", rights));
            }
        }
        r.add("items", items);
        return r;
    }

    private static JsonElement item(JsonObject p, JsonElement e, String path, String keys, int index) {
        if (path.equals("$status")) {
            return partitionStatus(p, index);
        } else if (path.equals("$config")) {
            return obj("displayName", str(e, "displayName"), "partitions", get(e, "partitions"), "userFobNumber", num(e, "userFobNumber", 0),
                    "version", num(e, "version", 0), "userPin", digits(str(e, "pin"), 10));
        } else if (path.equals("$pin")) {
            return obj("keypadKeyCodes", digits(str(e, "pin"), 0));
        }
        JsonElement v = get(e, path);
        if (keys.isEmpty() || v == null || !v.isJsonObject()) {
            return v;
        }
        JsonObject projected = new JsonObject();
        for (String k : keys.split(",")) {
            if (v.getAsJsonObject().has(k)) {
                projected.add(k, v.getAsJsonObject().get(k));
            }
        }
        return projected;
    }

    private static JsonObject counts(JsonObject p) {
        JsonObject counts = new JsonObject();
        for (String[] c : COUNTS) {
            JsonArray a = arr(get(p, c[1]));
            int n = a.size();
            while (n > 0 && a.get(n - 1).isJsonNull()) {
                n--;
            }
            counts.addProperty(c[0], n);
        }
        return counts;
    }

    private static List<JsonObject> zones(JsonObject p, int partition) {
        List<JsonObject> zones = new ArrayList<>();
        for (JsonElement z : p.getAsJsonArray("zones")) {
            if (z.isJsonObject() && (partition < 0 || on(arr(get(z, "cfg.partitions")), partition))) {
                zones.add(z.getAsJsonObject());
            }
        }
        return zones;
    }

    /** The zone flags of a partition (or of all zones for -1) merged into the given status. */
    private static JsonObject withZones(JsonObject p, int partition, JsonObject s) {
        boolean ready = true;
        boolean trouble = false;
        for (String[] f : ZONE_FLAGS) {
            s.addProperty(f[0], false);
        }
        for (JsonObject z : zones(p, partition)) {
            JsonObject st = o(z, "status");
            for (String[] f : ZONE_FLAGS) {
                s.addProperty(f[0], bool(s, f[0]) || bool(st, f[1]));
            }
            ready &= !bool(st, "open") || bool(st, "bypassed");
            trouble |= TROUBLES.stream().anyMatch(t -> bool(st, t));
        }
        s.addProperty("troubleZones", trouble);
        s.addProperty("readyToArm", ready);
        return s;
    }

    private static JsonObject partitionStatus(JsonObject p, int k) {
        JsonObject s = withZones(p, k, o(p.getAsJsonArray("partitions").get(k), "status").deepCopy());
        JsonArray names = arr(p.get("armingLevelName"));
        int level = num(s, "armingLevel", 1);
        s.addProperty("armingLevelEnum", level >= 1 && level <= names.size() ? names.get(level - 1).getAsString() : "level" + level);
        return s;
    }

    private static JsonObject systemStatus(JsonObject p, boolean withPartition0) {
        JsonObject s = withZones(p, -1, o(p, "status").deepCopy());
        JsonArray parts = p.getAsJsonArray("partitions");
        JsonArray flags = new JsonArray();
        boolean beeps = false;
        for (int k = 0; k < 8; k++) {
            flags.add(element(parts, k) != null);
            beeps |= bool(element(parts, k), "status.troubleBeepsActive");
        }
        s.add("partitions", flags);
        s.addProperty("troubleBeepsActive", beeps);
        if (withPartition0) {
            partitionStatus(p, 0).entrySet().forEach(e -> s.add(e.getKey(), e.getValue()));
        }
        return s;
    }

    private static JsonObject keypadOutput(JsonObject p) {
        JsonObject system = systemStatus(p, false);
        JsonObject p0 = partitionStatus(p, 0);
        int level = num(p0, "armingLevel", 1);
        String bottom = str(p, "panelName");
        for (JsonObject z : zones(p, 0)) {
            if (bool(z, "status.open")) {
                bottom = "OPEN " + str(z, "cfg.zoneName");
                break;
            }
        }
        String top = level > 1 ? "ARMED " + str(p0, "armingLevelEnum").toUpperCase(Locale.ROOT) : bool(system, "readyToArm") ? "READY TO ARM" : "NOT READY";
        return obj("ready", bool(system, "readyToArm"), "armed", level > 1, "power", !bool(system, "acFailure"), "fire", bool(p0, "fireTrouble"),
                "bypass", bool(system, "bypassedZones"), "cancel", false, "chime", bool(p0, "chimeModeEnabled"), "exit", bool(p0, "inExitDelay"),
                "stay", level == 2, "status", bool(system, "troubleZones") || bool(system, "lowBattery"), "display", top + "\r\n" + bottom);
    }
    //endregion

    //region Panel model: writes and commands
    private static void write(JsonObject p, JsonObject w, Set<String> changed) {
        String name = str(w, "name");
        JsonObject v = o(w, "value") != null ? o(w, "value") : new JsonObject();
        JsonArray items = arr(w.get("items"));
        switch (name) {
            case "armingLevel":
            case "forceArm":
                arm(p, v, num(v, "armingLevelValue", 1), name.equals("forceArm"), changed);
                return;
            case "silenceTroubleBeeps":
                partitionCommand(p, name, v, changed);
                return;
            case "zoneBypass":
            case "zoneUnbypass":
                for (JsonElement it : items) {
                    JsonObject by = o(it, "value") != null ? o(it, "value") : new JsonObject();
                    bypass(p, by, GSON.toJsonTree(List.of(num(it, "index", -1))).getAsJsonArray(), name.equals("zoneBypass"), changed);
                }
                return;
            case "userConfigurationGlobal":
                for (JsonElement it : items) {
                    setUser(p, num(it, "index", -1), o(it, "value"));
                }
                Collections.addAll(changed, name, "partitionUserConfiguration");
                return;
            case "partitionUserConfiguration":
                for (JsonElement it : items) {
                    JsonArray rights = arr(get(element(p.getAsJsonArray("users"), num(it, "index", -1)), "rights"));
                    for (JsonElement pi : arr(get(it, "items"))) {
                        if (num(pi, "index", -1) >= 0 && num(pi, "index", -1) < rights.size() && o(pi, "value") != null) {
                            rights.set(num(pi, "index", 0), o(pi, "value"));
                        }
                    }
                }
                changed.add(name);
                return;
            case "localScenesId":
                for (JsonElement it : items) {
                    scene(p, o(it, "value"));
                }
                Collections.addAll(changed, name, "localSceneActions", "localSceneTriggers");
                return;
            case "addActionsToLocalScene":
            case "addTriggersToLocalScene":
            case "removeActionsFromScene":
            case "removeTriggersFromScene":
                boolean actions = name.contains("Actions");
                JsonArray members = p.getAsJsonArray(actions ? "sceneActions" : "sceneTriggers");
                JsonArray scenes = p.getAsJsonArray("scenes");
                String key = actions ? "actionIndexes" : "triggerIndexes";
                int sceneIndex = num(v, "sceneIndex", -1);
                for (JsonElement m : arr(get(v, name.startsWith("add") ? (actions ? "actions" : "triggers") : "indexes"))) {
                    for (int s = 0; s < scenes.size(); s++) {
                        if (element(scenes, s) != null && name.startsWith("add") && s == sceneIndex) {
                            scenes.get(s).getAsJsonObject().getAsJsonArray(key).add(alloc(members, m));
                        } else if (element(scenes, s) != null && !name.startsWith("add") && (sceneIndex == 255 || s == sceneIndex)) {
                            scenes.get(s).getAsJsonObject().getAsJsonArray(key).remove(m);
                        }
                    }
                    if (!name.startsWith("add") && element(members, m.getAsInt()) != null) {
                        members.set(m.getAsInt(), JsonNull.INSTANCE);
                    }
                }
                Collections.addAll(changed, "localScenesId", actions ? "localSceneActions" : "localSceneTriggers");
                return;
            case "modifySceneTriggerFlags":
                JsonElement trigger = element(p.getAsJsonArray("sceneTriggers"), num(v, "triggerIndex", -1));
                if (trigger != null) {
                    trigger.getAsJsonObject().addProperty("conditional", bool(v, "conditional"));
                    trigger.getAsJsonObject().addProperty("ignoreConditions", bool(v, "ignoreConditions"));
                    changed.add("localSceneTriggers");
                }
                return;
            default:
                break;
        }
        String[] spec = (MFD.getOrDefault(name, "|") + "||").split("\\|", -1);
        if (!WRITABLE.contains(name)) {
            return;
        } else if (!MFD.containsKey(name)) {
            p.add(name, w.get("value"));
        }
        for (JsonElement it : MFD.containsKey(name) ? items : new JsonArray()) {
            JsonElement target = element(arr(get(p, spec[0])), num(it, "index", -1));
            JsonElement value = it.getAsJsonObject().get("value");
            int dot = spec[1].lastIndexOf('.');
            JsonObject parent = target == null ? null : dot < 0 ? target.getAsJsonObject() : o(target, spec[1].substring(0, dot));
            String field = spec[1].substring(dot + 1);
            if (parent != null && !spec[2].isEmpty() && value != null && value.isJsonObject() && o(parent, field) != null) {
                value.getAsJsonObject().entrySet().forEach(e -> o(parent, field).add(e.getKey(), e.getValue()));
            } else if (parent != null) {
                parent.add(field, value);
            }
        }
        changed.add(name);
    }

    private static int auth(JsonObject p, JsonObject c) {
        JsonArray users = p.getAsJsonArray("users");
        if (c.has("pin") || "pin".equals(str(c, "authType"))) {
            String pin = join(c.get("pin"));
            for (int i = 0; i < users.size(); i++) {
                if (!pin.isEmpty() && str(element(users, i), "pin").equals(pin)) {
                    return i;
                }
            }
            throw new Fail(400, "Invalid Access Code");
        }
        int n = num(c, "userNumber", num(c, "userIndex", -1));
        if (element(users, n) == null) {
            throw new Fail(400, "Invalid User Number");
        }
        return n;
    }

    private static Fail denied(JsonObject c) {
        return new Fail(400, c.has("pin") || "pin".equals(str(c, "authType")) ? "Invalid Access Code" : "Invalid User Number");
    }

    private static boolean can(JsonObject p, int user, int partition, String right) {
        JsonElement u = p.getAsJsonArray("users").get(user);
        JsonElement rights = element(arr(get(u, "rights")), partition);
        return on(arr(get(u, "partitions")), partition) && (bool(rights, "masterUser") || bool(rights, right));
    }

    /** Authorises the command and returns the partitions it names (else the user's), each with the right. */
    private static List<Integer> partitions(JsonObject p, JsonObject c, String right) {
        int user = auth(p, c);
        JsonArray selected = arr(c.has("partitions") ? c.get("partitions") : get(p.getAsJsonArray("users").get(user), "partitions"));
        List<Integer> result = new ArrayList<>();
        for (int k = 0; k < p.getAsJsonArray("partitions").size(); k++) {
            if (element(p.getAsJsonArray("partitions"), k) != null && on(selected, k)) {
                if (!can(p, user, k, right)) {
                    throw denied(c);
                }
                result.add(k);
            }
        }
        if (result.isEmpty()) {
            throw denied(c);
        }
        return result;
    }

    private static void arm(JsonObject p, JsonObject c, int level, boolean force, Set<String> changed) {
        if (level < 1 || level > 8) {
            throw new Fail(400, "Invalid Arming Level");
        }
        List<Integer> ks = partitions(p, c, "level" + level);
        JsonArray parts = p.getAsJsonArray("partitions");
        for (int k : ks) {
            if (level > 1 && !bool(parts.get(k), "levels.level" + level)) {
                throw new Fail(400, "Invalid Arming Level");
            }
            for (JsonObject z : zones(p, k)) {
                if (level > 1 && !force && bool(z, "status.open") && !bool(z, "status.bypassed")) {
                    throw new Fail(400, "Protest Open Zones");
                }
            }
        }
        for (int k : ks) {
            JsonObject s = o(parts.get(k), "status");
            s.addProperty("armingLevel", level);
            s.addProperty("armingSilent", bool(c, "armSilent"));
            s.addProperty("armingWithNoDelay", bool(c, "noEntryDelay"));
            if (level == 1) {
                s.remove("alarmType");
            }
            for (JsonObject z : zones(p, k)) {
                if (level == 1 || bool(z, "status.open")) {
                    o(z, "status").addProperty("bypassed", level > 1);
                }
            }
        }
        Collections.addAll(changed, "zoneStatus", "partitionStatus", "systemStatus");
    }

    private static void bypass(JsonObject p, JsonObject c, JsonArray zoneIndexes, boolean bypass, Set<String> changed) {
        int user = auth(p, c);
        JsonArray zones = p.getAsJsonArray("zones");
        for (JsonElement index : zoneIndexes) {
            JsonElement z = element(zones, index.getAsInt());
            if (z == null) {
                throw new Fail(400, "Zone Bypass Failed");
            } else if (bypass && !bool(z, "cfg.bypassAllowed")) {
                throw new Fail(400, "Bypass Not Allowed");
            }
            boolean allowed = false;
            for (int k = 0; k < p.getAsJsonArray("partitions").size(); k++) {
                allowed |= on(arr(get(z, "cfg.partitions")), k) && can(p, user, k, "bypassZones");
            }
            if (!allowed) {
                throw denied(c);
            }
        }
        for (JsonElement index : zoneIndexes) {
            o(zones.get(index.getAsInt()), "status").addProperty("bypassed", bypass);
        }
        Collections.addAll(changed, "zoneStatus", "partitionStatus", "systemStatus");
    }

    private static void partitionCommand(JsonObject p, String cmd, JsonObject c, Set<String> changed) {
        String right = cmd.equals("sensorReset") ? "zoneSensorReset" : cmd.equals("chimeControl") ? "controlChimeMode" : cmd;
        for (int k : partitions(p, c, right)) {
            JsonObject s = o(p.getAsJsonArray("partitions").get(k), "status");
            if (cmd.equals("chimeControl")) {
                s.addProperty("chimeModeEnabled", "on".equals(str(c, "mode")));
            } else if (cmd.equals("silenceTroubleBeeps")) {
                s.addProperty("troubleBeepsActive", false);
                o(p, "status").addProperty("troubleBeepsActive", false);
            } else {
                s.remove("alarmTypeMemory");
                s.addProperty("fireTrouble", false);
                for (JsonObject z : zones(p, k)) {
                    o(z, "status").addProperty("alarm", false);
                    o(z, "status").addProperty("alarmMemory", false);
                }
            }
        }
        Collections.addAll(changed, "zoneStatus", "partitionStatus", "systemStatus");
    }

    private static void setUser(JsonObject p, int index, JsonObject v) {
        JsonArray users = p.getAsJsonArray("users");
        while (v != null && index >= 0 && users.size() <= index) {
            users.add(JsonNull.INSTANCE);
        }
        if (v == null || index < 0) {
            return;
        }
        String pin = join(v.get("userPin"));
        if (pin.isEmpty() && !arr(v.get("partitions")).contains(new JsonPrimitive(true))) {
            users.set(index, JsonNull.INSTANCE);
            return;
        }
        JsonObject u = element(users, index) != null ? users.get(index).getAsJsonObject()
                : obj("pin", pin, "version", 0, "rights", List.of("level1", "level2", "level3", "level4"));
        u.addProperty("displayName", str(v, "displayName"));
        u.add("partitions", v.get("partitions"));
        u.addProperty("userFobNumber", num(v, "userFobNumber", 0));
        u.addProperty("version", num(u, "version", 0) + 1);
        u.addProperty("pin", pin.isEmpty() ? str(u, "pin") : pin);
        users.set(index, normalizeRights(u));
    }

    /** Turns a list of right names ("*" = all) into one flag object per partition of the user. */
    private static JsonElement normalizeRights(JsonElement user) {
        JsonArray names = arr(get(user, "rights"));
        if (!user.isJsonObject() || names.size() > 0 && names.get(0).isJsonObject()) {
            return user;
        }
        JsonArray rights = new JsonArray();
        for (JsonElement assigned : arr(get(user, "partitions"))) {
            JsonObject flags = new JsonObject();
            for (String r : ALL_RIGHTS) {
                if (assigned.getAsBoolean() && (names.contains(new JsonPrimitive(r)) || names.contains(new JsonPrimitive("*")))) {
                    flags.addProperty(r, true);
                }
            }
            rights.add(flags);
        }
        user.getAsJsonObject().add("rights", rights);
        return user;
    }

    private static void scene(JsonObject p, JsonObject v) {
        JsonArray scenes = p.getAsJsonArray("scenes");
        int id = num(v, "id", -1);
        JsonElement scene = element(scenes, id);
        if (id == 254) {
            int slot = alloc(scenes, new JsonObject());
            scenes.set(slot, obj("id", slot, "name", str(v, "name"), "active", bool(v, "active"), "triggerIndexes", List.of(), "actionIndexes", List.of()));
        } else if (scene != null && bool(v, "remove")) {
            for (String[] k : new String[][]{{"actionIndexes", "sceneActions"}, {"triggerIndexes", "sceneTriggers"}}) {
                for (JsonElement i : arr(get(scene, k[0]))) {
                    p.getAsJsonArray(k[1]).set(i.getAsInt(), JsonNull.INSTANCE);
                }
            }
            scenes.set(id, JsonNull.INSTANCE);
        } else if (scene != null) {
            for (String k : List.of("name", "active", "triggerIndexes", "actionIndexes")) {
                if (v.has(k)) {
                    scene.getAsJsonObject().add(k, v.get(k));
                }
            }
        }
    }

    private static JsonObject zwave(JsonObject p, JsonObject c) {
        String cmd = str(c, "cmd");
        int n = num(c, "nodeId", 0);
        JsonObject d = o(c, "data");
        JsonArray nodes = arr(get(p, "zwave.nodes"));
        JsonElement node = n > 1 ? element(nodes, n) : null;
        JsonObject r = obj("cmd", cmd, "status", "data");
        if (n > 0) {
            r.addProperty("nodeId", n);
        }
        JsonElement data;
        String report = str(d, "command").replaceFirst("(Get|Set)(\\w*)$", "$2") + "Report";
        switch (cmd) {
            case "nodeList":
                JsonArray ids = new JsonArray();
                for (int i = 2; i < nodes.size(); i++) {
                    if (element(nodes, i) != null) {
                        ids.add(i);
                    }
                }
                data = obj("nodeIds", ids);
                break;
            case "getNetworkInfo":
                data = get(p, "zwave.network");
                break;
            case "getS2Dsk":
                data = obj("dsk", get(p, "zwave.dsk"));
                break;
            case "getProtocolInfo":
            case "getManufacturerInfo":
                data = get(node, cmd.equals("getProtocolInfo") ? "protocol" : "manufacturer");
                break;
            case "getNodeCmdClasses":
                data = node == null ? null : obj("supportedCommandClasses", get(node, "cmdClasses"));
                break;
            case "checkOnlineStatus":
            case "getLastKnownOnlineStatus":
                data = get(node, "state.onlineStatus");
                break;
            case "doorLockUserCodeGet":
            case "doorLockUserCodeSet":
                data = node == null ? null : userCode(node.getAsJsonObject(), d, cmd.endsWith("Set"));
                break;
            case "generalGetValue":
                data = get(node, "reports." + report) == null ? null
                        : obj("commandClass", str(d, "commandClass"), "command", report, "data", get(node, "reports." + report));
                break;
            default:
                // a switch's level is its basic value, as on a real node
                JsonObject state = o(node, "state." + cmd.replaceFirst("(GetState|Get|Set)$", "").replaceFirst("^switch(Binary|Multilevel)$", "basic"));
                if (state != null && cmd.endsWith("Set") && d != null) {
                    d.entrySet().forEach(e -> state.add(e.getKey(), e.getValue()));
                    for (String k : List.of("targetValue", "value")) {
                        if (d.has(k)) {
                            state.addProperty("currentValue", str(d, k));
                        }
                    }
                }
                data = state;
                break;
        }
        if (data == null && n > 1 && node == null) {
            data = obj("errorType", "nodeNotFound");
        }
        if (data == null) {
            return null;
        }
        r.add("data", data);
        return r;
    }

    private static JsonObject userCode(JsonObject node, JsonObject d, boolean set) {
        int id = num(d, "userIdentifier", 0);
        JsonObject codes = o(node, "userCodes");
        String key = String.valueOf(id);
        if (id < 1 || id > num(node, "reports.usersNumberReport.supportedUsers", 0) || codes == null) {
            return obj("errorType", "invalidUserIdentifier", "userIdentifier", id);
        } else if (set && "occupied".equals(str(d, "userIdStatus")) && !str(d, "userCode").isEmpty()) {
            codes.addProperty(key, str(d, "userCode"));
        } else if (set) {
            codes.remove(key);
        }
        return codes.has(key) ? obj("userIdentifier", id, "userIdStatus", "occupied", "userCode", str(codes, key))
                : obj("userIdentifier", id, "userIdStatus", "availableNotSet");
    }
    //endregion

    //region JSON helpers
    /** An object from key, value pairs; values go through Gson (null stays JSON null). */
    public static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        }
        return o;
    }

    /** The element at a dotted path, or null. */
    public static JsonElement get(JsonElement e, String path) {
        for (String k : path.split("\\.")) {
            e = k.isEmpty() ? e : e != null && e.isJsonObject() ? e.getAsJsonObject().get(k) : null;
        }
        return e;
    }

    public static String str(JsonElement o, String path) {
        JsonElement e = get(o, path);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static int num(JsonElement o, String path, int fallback) {
        try {
            return str(o, path).isEmpty() ? fallback : (int) Double.parseDouble(str(o, path));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static boolean bool(JsonElement o, String path) {
        return "true".equals(str(o, path));
    }

    private static JsonObject o(JsonElement e, String path) {
        JsonElement v = get(e, path);
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonElement e) {
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The slot's object, or null for an empty or missing slot. */
    private static JsonElement element(JsonArray a, int index) {
        return index >= 0 && index < a.size() && a.get(index).isJsonObject() ? a.get(index) : null;
    }

    private static boolean on(JsonArray flags, int index) {
        return index < flags.size() && flags.get(index).isJsonPrimitive() && flags.get(index).getAsBoolean();
    }

    private static int alloc(JsonArray slots, JsonElement e) {
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).isJsonNull()) {
                slots.set(i, e);
                return i;
            }
        }
        slots.add(e);
        return slots.size() - 1;
    }

    private static String join(JsonElement pin) {
        StringBuilder sb = new StringBuilder(pin != null && pin.isJsonPrimitive() ? pin.getAsString() : "");
        for (JsonElement digit : arr(pin)) {
            sb.append(digit.isJsonNull() ? "" : digit.getAsString());
        }
        return sb.toString();
    }

    private static JsonArray digits(String pin, int padTo) {
        JsonArray a = new JsonArray();
        pin.chars().forEach(ch -> a.add(String.valueOf((char) ch)));
        while (a.size() < padTo) {
            a.add(JsonNull.INSTANCE);
        }
        return a;
    }
    //endregion
}
