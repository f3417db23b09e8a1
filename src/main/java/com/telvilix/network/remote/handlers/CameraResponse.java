/*
 * Turns server JSON for one camera into a row in the camera content provider, and a clip listing
 * into rows in the clip provider. handleCamera merges the server's fields with what the camera SDK
 * reports for the same serial number. It writes the result with an update that falls back to an
 * insert, then creates a notification channel keyed by the device id. When doorbell or motion-area
 * settings are missing from the response, it fires follow-up requests instead of storing them.
 * handleClips stores one page of clips, follows the next link recursively, then prunes clips with
 * no end time and notifies observers.
 */
package com.telvilix.network.remote.handlers;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceVersion;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZVideoQualityInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraResponse {
    private static final String TAG = "CameraResponse";

    /**
     * Returns true once the row is written and the channel is created. Any exception along the
     * way, including a missing data object or a failing SDK call outside the storage block,
     * deletes the device's channel and returns false. Keys put later into the same ContentValues
     * replace earlier ones, so SDK values written inside the SDK block override the server values
     * set before it.
     */
    public static boolean handleCamera(final String deviceId, String response) {
        Context context = App.getInstance();
        ContentResolver cr = context.getContentResolver();
        try {
            JSONObject data = new JSONObject(response).optJSONObject("data");
            String serialNumber = data.optString("serialNumber");
            String keyCode = data.optString("verificationCode");
            JSONObject onlineJson = data.optJSONObject("online");
            // Online only when online.value is exactly 1; a missing online object counts as
            // offline.
            boolean online = onlineJson != null && onlineJson.optInt("value", 0) == 1;
            data.optString("accountId");
            ContentValues cv = new ContentValues();
            cv.put("online", online);

            EZGlobalSDK globalSDK = EZGlobalSDK.getInstance();

            // Save video mode preferences
            String videoMode = data.optString("recordMode");
            if (TextUtils.isEmpty(videoMode))
                cv.putNull("record_mode");
            else
                cv.put("record_mode", videoMode);
            cv.put("person_detect", data.optBoolean("humanoidDetectionEnabled"));
            // -1 marks that the server sent no motionDetection value; only in that case can the
            // SDK's defence setting switch detection on below.
            int detectionActive = data.optInt("motionDetection", -1);

            // Only query the SDK when it is available
            if (globalSDK != null) {
                // Get SDK's device info for this camera for additional info
                EZDeviceInfo deviceInfo = globalSDK.getDeviceInfo(serialNumber);
                if (deviceInfo != null) {
                    // When the server is silent but the SDK reports a defence level above zero,
                    // detection is switched on remotely and recorded as active, so detect_enabled
                    // agrees with the request just sent.
                    if (detectionActive == -1
                            && deviceInfo.getDefence() > 0
                    ) {
                        CameraRequest.enableMotionDetection(deviceId, true);
                        detectionActive = 1;
                    }
                    cv.put("model", deviceInfo.getCategory());
                    cv.put("firmware_version", deviceInfo.getDeviceVersion());
                    ArrayList<EZVideoQualityInfo> sdkQualityInfo = ((EZCameraInfo) deviceInfo.getCameraInfoList().get(0)).getVideoQualityInfos();
                    // Sorted ascending by video level, so levels reported as 2, 0, 1 are stored as
                    // the JSON text [0,1,2].
                    Collections.sort(sdkQualityInfo, (q1, q2) -> Integer.compare(q1.getVideoLevel(), q2.getVideoLevel()));
                    JSONArray modes = new JSONArray();
                    for (EZVideoQualityInfo qualityInfo : sdkQualityInfo) {
                        modes.put(qualityInfo.getVideoLevel());
                    }
                    cv.put("video_capability", modes.toString());
                    // Replaces the online flag taken from the server JSON; SDK status 1 counts as
                    // online.
                    cv.put("online", deviceInfo.getStatus() == 1);
                    cv.put("supports_listen", deviceInfo.isSupportAudioOnOff());
                    cv.put("supports_ptz", deviceInfo.isSupportPTZ());
                    cv.put("supports_mirror", deviceInfo.isSupportMirrorCenter());
                    cv.put("talk_capability", deviceInfo.isSupportTalk().getCapability());
                    cv.put("supports_upgrade", deviceInfo.isSupportUpgrade());
                    // Zoom is recorded as supported for any PTZ camera, even when the SDK's zoom
                    // flag is false.
                    cv.put("supports_zoom", deviceInfo.isSupportZoom() || deviceInfo.isSupportPTZ());
                }

                // Is an update available?
                EZDeviceVersion deviceVersion = globalSDK.getDeviceVersion(serialNumber);
                if (deviceVersion != null) {
                    cv.put("update_available", deviceVersion.getIsNeedUpgrade());
                }

                // Record the storage status, 4 when unknown
                try {
                    List<EZStorageStatus> storageStatuses = globalSDK.getStorageStatus(serialNumber);
                    if (storageStatuses != null && storageStatuses.size() > 0) {
                        EZStorageStatus storageStatus = storageStatuses.get(0);
                        if (storageStatus == null) {
                            cv.put("sdcard_status", 4);
                        } else {
                            cv.put("sdcard_status", storageStatus.getStatus());
                        }
                    } else {
                        cv.put("sdcard_status", 4);
                    }
                } catch (Exception e) {
                    cv.put("sdcard_status", 4);
                }
            }

            // Update the camera's information
            String hardwareId = data.optString("hardwareId");
            // Keeps only the first whitespace-separated token, so "ABC 123" becomes "ABC"; this
            // trimmed id drives the detection-area, doorbell and channel checks below.
            if (!TextUtils.isEmpty(hardwareId))
                hardwareId = hardwareId.split("\\s+")[0];
            String cameraName = data.optString("name");
            cv.put("alarm_sound_mode", data.optInt("alarmSound", 2));
            cv.put("accountId", data.optString("accountId"));
            cv.put("brand", data.optString("brand"));
            cv.put("channel_number", data.optString("channelNo"));
            cv.put("hardware_id", hardwareId);
            cv.put("ir_light", data.optBoolean("infrared"));
            cv.put("detect_enabled", detectionActive > 0);
            cv.put("detect_sensitivity", data.optInt("motionSensitivity", 3));
            cv.put("key_code", keyCode);
            cv.put("manuf", data.optString("manufacturer"));
            cv.put("name", cameraName);
            cv.put("serial_number", serialNumber);
            cv.put("sleep_mode", data.optString("privacyStatus"));
            cv.put("timezone_dst", data.optInt("daylightSaving") != 0);
            cv.put("timezone_offset", data.optString("timezone"));
            cv.put("timezone_id", data.optString("timezoneId"));
            cv.put("time_format", data.optInt("timeFormat"));
            cv.put("microphone", data.optBoolean("microphone"));
            cv.put("encrypted", data.optInt("isEncrypt") == 1);

            /* Detection area */
            cv.putNull("detect_area");
            // Both fields start as null so that a response without area data clears values stored
            // earlier; the branches below fill them in when data is present.
            cv.putNull("pir_range");
            if (CameraUtils.supportsDetectionArea(hardwareId)) {
                // Is a doorbell camera
                if (CameraUtils.isDoorbell(hardwareId)) {
                    JSONObject config = data.optJSONObject("config");
                    // No config -> get data
                    if (config == null) {
                        // With no config object, both the radial area and the chime settings are
                        // requested from the server rather than stored here.
                        CameraRequest.getRadialMotionDetectionArea(cr, deviceId);
                        CameraRequest.getDoorbellChimeInfo(cr, deviceId);
                    } else {
                        JSONObject pir = config.optJSONObject("pir");
                        if (pir == null) {
                            CameraRequest.getRadialMotionDetectionArea(cr, deviceId);
                        } else {
                            String area = pir.optString("area");
                            if (!TextUtils.isEmpty(area)) {
                                area = area.trim();
                                // Wraps the area text as a JSON array, so 1,2,3 becomes [1,2,3];
                                // text already in brackets is left as it is.
                                if (!area.startsWith("["))
                                    area = "[" + area;
                                if (!area.endsWith("]"))
                                    area += "]";
                                cv.put("detect_area", area);
                            }
                            cv.put("pir_range", pir.optInt("sensitivity", 3));
                        }

                        JSONObject chime = config.optJSONObject("chime");
                        if (chime == null) {
                            CameraRequest.getDoorbellChimeInfo(cr, deviceId);
                        } else {
                            // getInt throws when type or duration is absent, which sends the whole
                            // method to the catch and returns false.
                            int mode = chime.getInt("type");
                            int duration = chime.getInt("duration");
                            cv.put("chime_mode", mode);
                            cv.put("chime_duration", duration);
                        }
                    }
                }

                // Rectangular motion detection area
                if (data.has("motionDetectionArea")) {
                    // An empty rectangular area triggers a fetch. A non-empty one is normalized
                    // like the radial area, and for doorbells it overwrites the radial value put
                    // above.
                    String area = data.optString("motionDetectionArea");
                    if (TextUtils.isEmpty(area)) {
                        CameraRequest.getRectangularMotionDetectionArea(cr, deviceId);
                    } else {
                        area = area.trim();
                        if (!area.startsWith("["))
                            area = "[" + area;
                        if (!area.endsWith("]"))
                            area += "]";
                        cv.put("detect_area", area);
                    }
                }
            }

            cv.put("video_level", data.optInt("videoLevel"));

            // The camera row is addressed by device id. When no row matches, the same values plus
            // device_id_fkey are inserted, so one call covers both new and known cameras.
            int updateCount = cr.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId), cv, null, null);
            if (updateCount == 0) {
                cv.put("device_id_fkey", deviceId);
                cr.insert(CamerasTable.CONTENT_URI, cv);
            }

            // Set up the notifications channel
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelGroupId = context.getString(R.string.notif_channel_group_id_video);
            // Doorbells get the doorbell group at maximum importance; every other camera gets the
            // video group at default importance.
            if (CameraUtils.isDoorbell(hardwareId)) {
                channelGroupId = context.getString(R.string.notif_channel_group_id_doorbell);
                importance = NotificationManager.IMPORTANCE_MAX;
            }
            NotificationUtils.createChannel(
                    channelGroupId,
                    deviceId,
                    cameraName,
                    importance
            );

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the channel for this device is removed along with the false result.
            NotificationUtils.deleteChannel(deviceId);
            return false;
        }
    }
    /**
     * Does nothing for an empty response. Each page's clips are bulk inserted through the
     * no_notice path before the next page is fetched, so a listing of N pages recurses N-1 levels
     * deep. Each level runs the delete and the change notification after its deeper pages return.
     * A JSON parse error is printed and ends the chain at that page.
     */
    public static void handleClips(final ContentResolver cr, final String deviceId, String response) {
        if (TextUtils.isEmpty(response)) return;

        try {
            JSONObject json = new JSONObject(response);
            ArrayList<ContentValues> cvList = new ArrayList<>();
            JSONArray data = json.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject clip = data.optJSONObject(i);
                String url = clip.optString("url");
                // Invalid clips
                if (TextUtils.isEmpty(url) || url.startsWith("undefined")) {
                    continue;
                }
                JSONObject deviceJson = clip.optJSONObject("device");
                JSONObject eventJson = clip.optJSONObject("event");
                ContentValues cv = new ContentValues();
                cv.put("device_id_fkey", deviceJson != null ? deviceJson.optString("id") : "");
                cv.put("_id", clip.optString("id"));
                cv.put("start_time", clip.optLong("startTime"));
                cv.put("end_time", clip.optLong("endTime"));
                cv.put("event_type", eventJson != null ? eventJson.optString("type") : "");
                // Length is rounded to a whole number, so 12.6 becomes 13; a missing length gives
                // NaN, which Math.round turns into 0.
                cv.put("length", Math.round(clip.optDouble("length")));
                cv.put("size", clip.optLong("size"));
                cv.put("url", url);
                cv.put("gif", clip.optString("gif"));
                cv.put("thumb", clip.optString("thumb"));
                cv.put("mediumUrl", clip.optString("mediumUrl"));
                cv.put("resolution", clip.optString("resolution"));
                cvList.add(cv);
            }

            ContentValues[] arrCv = new ContentValues[cvList.size()];
            cvList.toArray(arrCv);

            cr.bulkInsert(
                    Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, "no_notice"),
                    arrCv
            );

            // If another link is present, get that one too
            JSONObject links = json.optJSONObject("links");
            if (links != null) {
                String nextUrl = links.optString("next");
                // The literal text null is treated the same as no next link, which ends the
                // recursion.
                if (!TextUtils.isEmpty(nextUrl) && !nextUrl.equalsIgnoreCase("null")) {
                    // The next link is a relative path, appended to the server address plus /video
                    // before it is fetched.
                    handleClips(cr, deviceId, AlulaRequest.handleNextLink(AlulaRequest.getServer() + "/video" + nextUrl));
                }
            }

            // Delete clips with no end times
            cr.delete(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, deviceId),
                    "end_time = 0",
                    null);

            // Fire change on the camera's clips
            cr.notifyChange(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, deviceId), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // No instantiation
    private CameraResponse() {}
}
