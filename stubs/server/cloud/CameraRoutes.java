package cloud;

import static cloud.CloudStub.*;

import com.google.gson.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.*;

import javax.imageio.ImageIO;

/**
 * The camera half of the stand-in cloud (data.json "cameras": each with its serial, verification
 * code, camera settings, "ez" (the camera SDK's cloud record) and "clips" (minutes ago); a camera
 * with a deviceId is registered to that device). Routes (all but /cdn and the camera's own bind
 * call need the bearer token):
 *   POST /api/v1/cameras/register {"qrCode": "<prefix> <serial> <code> [model uid]"} -> 200
 *       {"result":{"data","vsData":{"id","hardwareId",..}}} | {"error":{"data":{"code"}}}: 400 bad
 *       code, 20013 another account's camera, 20017 already this account's
 *   GET  /api/v1/cameras/{id} -> {"data":{..settings, "name", "online":{"value"}}}
 *   POST /api/v1/cameras/{id}/settings {k: v} (objects merged) -> {"data":..}
 *   GET  /api/v1/cameras/{id}/settings/{dotted.name} -> {"data": value}
 *   POST /api/v1/cameras/{id}/capture | /firmware | /account {"accountId"}
 *   GET  /video/cameras/{id}/clips?from=&to=[&page=] -> {"data":[..],"links":{"next"},"metaData":{"totalHits"}}
 *   GET  /video/clips/{clipId} -> {"data": clip}
 *   GET  /api/v1/ez/devices/{serial} -> {"data": ez record}; POST .../capture -> {"data":{"picUrl"}}
 *   POST /api/v1/yi/bindcodes {"serial"} -> {"data":{"bindCode"}}; GET /api/v1/yi/bindcodes/{code}
 *       -> {"data":{"state","uid"}}; POST /api/v1/yi/bindcodes/{code}/bind {"uid"} (the camera, no
 *       token) -> state 1; GET /api/v1/yi/devices -> {"data":[{"uid"}]}
 *   GET  /api/v1/m2m/devices/{imei}/cameras; GET /api/v1/m2m/cameras/{serial}/events?until=&limit=
 *   GET  /cdn/{snap|thumbs}/{name}.png -> a PNG picture
 *   POST /api/v1/devices/{id} {"name","friendlyName","timezone"} -> the device
 * {id} is a device id or a serial number.
 */
final class CameraRoutes {

    private static final int PAGE = 2;
    private static final Map<String, JsonObject> sBindCodes = new HashMap<>();

    static void register() {
        route("POST", "/api/v1/cameras/register", true, CameraRoutes::register);
        route("GET", "/api/v1/cameras/([^/]+)", true, r -> obj("data", detail(camera(r))));
        route("POST", "/api/v1/cameras/([^/]+)/settings", true, r -> {
            merge(camera(r), r.body);
            return obj("data", detail(camera(r)));
        });
        route("GET", "/api/v1/cameras/([^/]+)/settings/([^/]+)", true, r -> obj("data", get(camera(r), r.match.group(2))));
        route("POST", "/api/v1/cameras/([^/]+)/capture", true, r -> obj("data", obj("url", picture(r, "snap", str(camera(r), "serialNumber")))));
        route("POST", "/api/v1/cameras/([^/]+)/firmware", true, r -> {
            JsonObject ez = camera(r).getAsJsonObject("ez");
            if (bool(ez, "needUpgrade")) {
                ez.addProperty("needUpgrade", false);
                ez.addProperty("deviceVersion", str(ez, "latestVersion"));
            }
            return obj("data", ez);
        });
        route("POST", "/api/v1/cameras/([^/]+)/account", true, r -> {
            camera(r).addProperty("accountId", str(r.body, "accountId"));
            return obj("data", detail(camera(r)));
        });
        route("POST", "/api/v1/devices/([^/]+)", true, r -> {
            JsonObject device = device(r.user, r.match.group(1));
            for (String k : List.of("name", "friendlyName", "timezone")) {
                if (r.body.has(k)) {
                    device.add(k, r.body.get(k));
                }
            }
            return obj("data", resource(device, "devices"));
        });
        route("GET", "/video/cameras/([^/]+)/clips", true, CameraRoutes::clips);
        route("GET", "/video/clips/([^/]+)", true, r -> {
            for (JsonElement c : sData.getAsJsonArray("cameras")) {
                for (JsonElement clip : arr(c, "clips")) {
                    if (str(clip, "id").equals(r.match.group(1)) && visible(r.user, c.getAsJsonObject())) {
                        return obj("data", clip(r, c.getAsJsonObject(), clip.getAsJsonObject()));
                    }
                }
            }
            throw new Fail(404, "No clip " + r.match.group(1));
        });
        route("GET", "/api/v1/ez/devices/([^/]+)", true, r -> {
            if (!camera(r).has("ez")) {
                throw new Fail(404, "Not an EZ camera " + r.match.group(1));
            }
            return obj("data", camera(r).get("ez"));
        });
        route("POST", "/api/v1/ez/devices/([^/]+)/capture", true, r -> obj("data", obj("picUrl", picture(r, "snap", str(camera(r), "serialNumber")))));
        route("POST", "/api/v1/yi/bindcodes", true, r -> {
            String code = Integer.toString(100000 + new Random().nextInt(900000));
            synchronized (sBindCodes) {
                sBindCodes.put(code, obj("serial", str(r.body, "serial"), "userId", str(r.user, "id"), "state", 0, "uid", null));
            }
            return obj("data", obj("bindCode", code));
        });
        route("GET", "/api/v1/yi/bindcodes/([^/]+)", true, r -> obj("data", bindCode(r.match.group(1))));
        route("POST", "/api/v1/yi/bindcodes/([^/]+)/bind", false, r -> {
            JsonObject code = bindCode(r.match.group(1));
            code.addProperty("state", 1);
            code.addProperty("uid", str(r.body, "uid"));
            return obj("data", code);
        });
        route("GET", "/api/v1/yi/devices", true, r -> {
            JsonArray out = new JsonArray();
            synchronized (sBindCodes) {
                sBindCodes.values().stream().filter(c -> num(c, "state", 0) == 1 && str(c, "userId").equals(str(r.user, "id")))
                        .forEach(c -> out.add(obj("uid", str(c, "uid"), "serial", str(c, "serial"))));
            }
            return obj("data", out);
        });
        route("GET", "/api/v1/m2m/devices/([^/]+)/cameras", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonElement c : sData.getAsJsonArray("cameras")) {
                if (str(c, "imei").equals(r.match.group(1)) && visible(r.user, c.getAsJsonObject())) {
                    out.add(obj("serialNumber", str(c, "serialNumber"), "name", str(c, "ez.deviceName"),
                            "hardwareId", str(c, "hardwareId"), "online", num(c, "ez.status", 0) == 1));
                }
            }
            return obj("data", out);
        });
        route("GET", "/api/v1/m2m/cameras/([^/]+)/events", true, r -> {
            JsonObject camera = camera(r);
            long until = Long.parseLong(r.query.getOrDefault("until", String.valueOf(Long.MAX_VALUE)));
            JsonArray out = new JsonArray();
            for (JsonElement c : arr(camera, "clips")) {
                JsonObject clip = clip(r, camera, c.getAsJsonObject());
                if (clip.get("startTime").getAsLong() < until && out.size() < Integer.parseInt(r.query.getOrDefault("limit", "100"))) {
                    out.add(obj("id", str(clip, "id"), "startTime", clip.get("startTime"), "endTime", clip.get("endTime"),
                            "eventType", str(clip, "event.type"), "url", str(clip, "url"), "thumb", str(clip, "thumb")));
                }
            }
            return obj("data", out);
        });
        route("GET", "/cdn/(snap|thumbs)/([^/]+)\\.png", false, r -> png(r.match.group(2)));
    }

    private static JsonArray arr(JsonElement e, String path) {
        JsonElement a = get(e, path);
        return a != null && a.isJsonArray() ? a.getAsJsonArray() : new JsonArray();
    }

    private static boolean visible(JsonObject user, JsonObject camera) {
        try {
            device(user, str(camera, "deviceId"));
            return true;
        } catch (Fail f) {
            return false;
        }
    }

    /** The registered camera of the path's device id or serial that the user may use. */
    private static JsonObject camera(CloudStub.Req r) {
        for (JsonElement c : sData.getAsJsonArray("cameras")) {
            String id = r.match.group(1);
            if ((str(c, "deviceId").equals(id) || str(c, "serialNumber").equals(id) || str(c, "imei").equals(id))
                    && visible(r.user, c.getAsJsonObject())) {
                return c.getAsJsonObject();
            }
        }
        throw new Fail(404, "No camera " + r.match.group(1));
    }

    private static JsonObject detail(JsonObject camera) {
        JsonObject d = camera.deepCopy();
        for (String k : List.of("ez", "clips", "deviceId")) {
            d.remove(k);
        }
        d.addProperty("name", str(camera, "ez.deviceName"));
        d.add("online", obj("value", num(camera, "ez.status", 0)));
        return d;
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (e.getValue().isJsonObject() && into.has(e.getKey()) && into.get(e.getKey()).isJsonObject()) {
                merge(into.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue());
            }
        }
    }

    private static Object register(CloudStub.Req r) {
        String[] qr = str(r.body, "qrCode").trim().split("\\s+");
        for (JsonElement c : sData.getAsJsonArray("cameras")) {
            JsonObject camera = c.getAsJsonObject();
            if (qr.length < 3 || !str(camera, "serialNumber").equals(qr[1]) || !str(camera, "verificationCode").equals(qr[2])) {
                continue;
            }
            if (camera.has("deviceId")) {
                return obj("error", obj("data", obj("code", visible(r.user, camera) ? 20017 : 20013)));
            }
            String deviceId = "CAM" + qr[1];
            sData.getAsJsonArray("devices").add(obj("deviceId", deviceId, "programId", 4096, "autoCfg", 0, "friendlyName",
                    str(camera, "ez.deviceName"), "name", str(camera, "ez.deviceName"), "online", true, "onlineStatus", true,
                    "suspended", false, "isPanel", false, "isCamera", true, "timezone", str(camera, "timezoneId"),
                    "dealerId", str(r.user, "dealerId")));
            r.user.getAsJsonObject("devices").addProperty(deviceId, -1);
            camera.addProperty("deviceId", deviceId);
            if (qr.length > 4) {
                camera.addProperty("uid", qr[4]);
            }
            return obj("result", obj("data", obj("deviceId", deviceId), "vsData", obj("id", deviceId, "hardwareId",
                    str(camera, "hardwareId"), "brand", str(camera, "brand"), "channelNo", num(camera, "channelNo", 1), "isEncrypt",
                    num(camera, "isEncrypt", 0), "verificationCode", qr[2], "manufacturer", str(camera, "manufacturer"),
                    "videoLevel", num(camera, "videoLevel", 1))));
        }
        return obj("error", obj("data", obj("code", 400)));
    }

    /** The camera's clips from "from" to "to" (ms, default now), PAGE a page, newest first. */
    private static Object clips(CloudStub.Req r) {
        JsonObject camera = camera(r);
        long from = Long.parseLong(r.query.getOrDefault("from", "0"));
        long to = Long.parseLong(r.query.getOrDefault("to", String.valueOf(System.currentTimeMillis())));
        int page = Integer.parseInt(r.query.getOrDefault("page", "0"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement c : arr(camera, "clips")) {
            JsonObject clip = clip(r, camera, c.getAsJsonObject());
            if (clip.get("startTime").getAsLong() >= from && clip.get("startTime").getAsLong() < to) {
                hits.add(clip);
            }
        }
        JsonArray data = new JsonArray();
        hits.stream().skip((long) page * PAGE).limit(PAGE).forEach(data::add);
        String next = (page + 1) * PAGE < hits.size()
                ? "/cameras/" + r.match.group(1) + "/clips?from=" + from + "&to=" + to + "&page=" + (page + 1) : null;
        return obj("data", data, "links", obj("next", next), "metaData", obj("totalHits", hits.size()));
    }

    private static JsonObject clip(CloudStub.Req r, JsonObject camera, JsonObject c) {
        long start = System.currentTimeMillis() / 60000 * 60000 - num(c, "minutesAgo", 0) * 60000L;
        return obj("id", str(c, "id"), "startTime", start, "endTime", start + num(c, "seconds", 10) * 1000L,
                "length", num(c, "seconds", 10), "size", num(c, "seconds", 10) * 250000, "resolution", "1280x720",
                "event", obj("type", str(c, "eventType")), "device", obj("id", str(camera, "deviceId")),
                "url", base(r) + "/cdn/clips/" + str(c, "id") + ".mp4", "mediumUrl", base(r) + "/cdn/clips/" + str(c, "id") + ".mp4",
                "gif", "", "thumb", picture(r, "thumbs", str(c, "id")));
    }

    private static JsonObject bindCode(String code) {
        synchronized (sBindCodes) {
            if (!sBindCodes.containsKey(code)) {
                throw new Fail(404, "No bind code " + code);
            }
            return sBindCodes.get(code);
        }
    }

    private static String base(CloudStub.Req r) {
        return "https://" + r.headers.get("host");
    }

    private static String picture(CloudStub.Req r, String kind, String name) {
        return base(r) + "/cdn/" + kind + "/" + name + ".png";
    }

    /** A 640x360 picture in a colour of the name, with a bar as long as the minute is old (no fonts needed). */
    private static CloudStub.Resp png(String name) throws Exception {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0x7F7F7F));
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.WHITE);
        g.fillRect(16, 336, (int) (System.currentTimeMillis() / 1000 % 60) * 10 + 1, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new CloudStub.Resp(200, null, out.toByteArray());
    }

    private CameraRoutes() {
    }
}
