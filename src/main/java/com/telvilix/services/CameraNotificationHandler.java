/*
 * Builds the user-facing notifications for camera push messages, taking the message's key-value
 * data as a map. Both handlers drop events older than fifteen minutes, events without a device id,
 * events for a blocked channel and events for a suspended device. They then build a tap intent to
 * the live player and fetch an image before posting. The video path also saves the clip row and
 * queues the clip download. The doorbell path turns on the camera's microphone and may schedule
 * itself to run again with a live image. Notifications are posted with the device id as tag and a
 * per-kind id, so a new event replaces the previous one of the same kind for that camera.
 */
package com.telvilix.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.ImageUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.workers.ClipRetrievalWorker;
import com.videogo.openapi.EZGlobalSDK;

import java.util.Map;

/**
 * A class designed to handle notifications types coming from video camera devices. Each
 * notification can either be a doorbell notification or a video notification.
 */
class CameraNotificationHandler {
    private static final String TAG = "CameraNotificationHandler";

    /**
     * The map must be mutable. When no thumbnail can be loaded, the method marks
     * liveImageRequested, fetches a live image URL on the main executor and calls itself again,
     * which reposts the notification with the picture under the same tag and id. The flag stops a
     * second retry.
     */
    static void handleDoorbellNotification(final Map<String, String> data) {
        Context context = App.getInstance();
        long now = System.currentTimeMillis();

        // Get the event's start time
        String startTimeStr = data.get("callingTimeUTC");
        long startTime;
        try {
            startTime = Long.parseLong(startTimeStr);
        } catch (Exception e) {
            startTime = now;
        }
        // Future times are clamped to now, and a missing or unparseable time counts as now, so
        // such events always pass the age check (15 minutes is 900,000 ms).
        startTime = Math.min(startTime, now);

        // Ignore events older than 15 minutes
        if (startTime < now - 1000 * 60 * 15)
            return;

        // Do we have enough info to respond to this notification remotely?
        String deviceId = data.get("deviceId");
        if (TextUtils.isEmpty(deviceId))
            return;

        // Has the notification channel been declined/blocked?
        if (!NotificationUtils.isChannelEnabled(deviceId))
            return;

        // Get additional information about this camera
        String serialNumber = data.get("serialNumber");
        String keyCode = data.get("verificationCode");
        // Try and use the thumbnail as a placeholder
        String thumbUrl = data.get("thumb");
        ContentResolver cr = context.getContentResolver();
        boolean suspended = false;
        String cameraName = "";
        Cursor cursor = cr.query(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                new String[]{"name", "suspended"},
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read. With no row, the camera is treated as not suspended
                // and its name stays empty.
                suspended = cursor.getInt(cursor.getColumnIndex("suspended")) == 1;
                cameraName = cursor.getString(cursor.getColumnIndex("name"));
            }
            cursor.close();
        }

        if (suspended)
            return;

        String contentTitle = context.getString(R.string.notif_doorbell_detect, cameraName);

        // When they open the notification, take them to the live view
        Intent notifIntent = new Intent(context, EzVizLivePlayerActivity.class);
        notifIntent.putExtra("EXTRA_DEVICE_ID", deviceId);
        notifIntent.putExtra("extra_serial_number", serialNumber);
        notifIntent.putExtra("extra_key_code", keyCode);
        // The request code is the device id's hash with FLAG_UPDATE_CURRENT, so each camera reuses
        // one pending intent, and the latest event refreshes its extras.
        PendingIntent pendingIntent = TaskStackBuilder
                .create(context)
                .addNextIntentWithParentStack(notifIntent)
                .getPendingIntent(deviceId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

        // Turn on the camera's microphone
        CameraRequest.enableMicrophone(deviceId, true);

        Bitmap thumb = null;
        if (!TextUtils.isEmpty(thumbUrl)) {
            // Relative thumbnail paths are resolved against the server's /cdn/ path; values
            // containing :// are used as they are.
            if (!thumbUrl.contains("://"))
                thumbUrl = AlulaRequest.getServer() + "/cdn/" + thumbUrl;
            thumb = ImageUtils.getImageFromUrl(thumbUrl, true, false, true);
        }

        // If we don't have a thumbnail, schedule an update
        if (thumb == null && !data.containsKey("liveImageRequested")) {
            data.put("liveImageRequested", "true");
            App.sMainExecutor.execute(() -> {
                try {
                    String imageUrl = CameraRequest.getLiveImageUrl(deviceId);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        data.put("thumb", imageUrl);
                        // The re-entry repeats every check, including the age, channel and
                        // suspended tests, this time with the fetched URL as thumb.
                        handleDoorbellNotification(data);
                    }
                } catch (Exception ignored) {
                }
            });
        }

        // Posted right away, even without a picture. A doorbell image is zoomed and cropped, and
        // then only its top half is kept.
        sendDoorbellNotification(deviceId, contentTitle, startTime, pendingIntent,
                (thumb != null) ? ImageUtils.adjustBitmapForNotification(ImageUtils.getTopHalf(ImageUtils.zoomAndCrop(thumb)), false) : thumb);
    }
    /**
     * Unlike the doorbell path, the clip row is saved before any filtering, so old or ignored
     * events still reach the clip list. Only events whose type starts with motion or pir, such as
     * motion_detect, go on to produce a notification.
     */
    static void handleVideoNotification(final Map<String, String> data) {
        Context context = App.getInstance();
        long now = System.currentTimeMillis();

        // Get the event's start time
        String startTimeStr = data.get("startTime");
        long startTime;
        try {
            startTime = Long.parseLong(startTimeStr);
        } catch (Exception e) {
            startTime = now;
        }
        startTime = Math.min(startTime, now);

        // Insert the video clip for later viewing
        saveClipInfo(data);

        // Don't bother showing the notification if it's more than 15 minutes old
        if (startTime < now - 1000 * 60 * 15)
            return;

        // Do we have enough info to respond to this notification remotely?
        String deviceId = data.get("deviceId");
        if (TextUtils.isEmpty(deviceId))
            return;

        // Has the notification channel been declined/blocked?
        if (!NotificationUtils.isChannelEnabled(deviceId))
            return;

        // Look up the device's name and suspended state
        ContentResolver cr = context.getContentResolver();
        String cameraName = "";
        boolean suspended = false;
        Cursor cursor = cr.query(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                new String[]{"name", "suspended"},
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                suspended = cursor.getInt(cursor.getColumnIndex("suspended")) == 1;
                cameraName = cursor.getString(cursor.getColumnIndex("name"));
            }
            cursor.close();
        }
        // A camera with no stored name is skipped, just as a suspended one is.
        if (TextUtils.isEmpty(cameraName) || suspended)
            return;

        String eventType = data.get("eventType");
        if (TextUtils.isEmpty(eventType)) return;
        // If this is not a motion or PIR detection event, ignore it
        if (!(eventType.startsWith("motion") || eventType.startsWith("pir")))
            return;

        String contentTitle = context.getString(R.string.notif_motion_detect, cameraName);
        String contentText = context.getString(R.string.notif_camera_motion_text);

        // Do we have enough info to download this clip?
        String clipId = data.get("clipId");
        String url = data.get("url");
        if (!TextUtils.isEmpty(clipId) && !TextUtils.isEmpty(url)) {
            // The download is queued only when both clip id and url are present, and this happens
            // before any image work.
            ClipRetrievalWorker.enqueueWork(clipId);
        }

        // Get additional information about this camera
        String serialNumber = data.get("serialNumber");
        String keyCode = data.get("verificationCode");
        String hardwareId = data.get("hardwareId");
        String thumbUrl = data.get("thumb");
        // The doorbell flag is passed to the image fetches and also selects the zoom-and-crop step
        // before posting.
        boolean isDoorbell = CameraUtils.isDoorbell(hardwareId);

        // On clicking this notification, take them to the live view
        Intent notifIntent = new Intent(context, EzVizLivePlayerActivity.class);
        notifIntent.putExtra("EXTRA_DEVICE_ID", deviceId);
        notifIntent.putExtra("extra_serial_number", serialNumber);
        notifIntent.putExtra("extra_key_code", keyCode);
        PendingIntent pendingIntent = TaskStackBuilder
                .create(context)
                .addNextIntentWithParentStack(notifIntent)
                .getPendingIntent(deviceId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap image = null;

        // Attempt to download the thumbnail as a placeholder
        if (!TextUtils.isEmpty(thumbUrl)) {
            if (!thumbUrl.contains("://"))
                thumbUrl = AlulaRequest.getServer() + "/cdn/" + thumbUrl;
            image = ImageUtils.getImageFromUrl(thumbUrl, true, false, isDoorbell);
        }
        // Attempt to download the current image if download failed
        if (image == null) {
            try {
                image = CameraRequest.getLiveCapture(deviceId, isDoorbell);
            } catch (Exception ignored) {
            }
        }
        // Resort to the EzViz API if that fails too
        if (image == null) {
            try {
                // Any exception here, including one from a missing SDK instance, leaves image
                // null, and the notification is then posted without a picture.
                image = ImageUtils.getImageFromUrl(EZGlobalSDK.getInstance().captureCamera(serialNumber, 1));
            } catch (Exception ignored) {
            }
        }

        sendVideoNotification(deviceId, contentTitle, contentText, startTime, pendingIntent,
                (image != null) ? ImageUtils.adjustBitmapForNotification(isDoorbell ? ImageUtils.zoomAndCrop(image) : image, true) : image
        );

        // The summary check runs after this event's notification has been posted.
        NotificationUtils.maybeShowSummaryNotice(contentTitle);
    }

    /**
     * Values come straight from the push data: start_time is stored as the received string,
     * event_type is always motion, and url doubles as mediumUrl. The insert goes through the
     * no_notice path, and the change is then signalled on the camera's clip URI.
     */
    private static void saveClipInfo(Map<String, String> data) {
        String deviceId = data.get("deviceId");

        // Insert the clip into the database for later retrieval
        ContentValues cv = new ContentValues();
        cv.put("device_id_fkey", deviceId);
        cv.put("_id", data.get("clipId"));
        cv.put("start_time", data.get("startTime"));
        cv.put("event_type", "motion");
        cv.put("url", data.get("url"));
        cv.put("thumb", data.get("thumb"));
        cv.put("mediumUrl", data.get("url"));

        ContentResolver cr = App.getInstance().getContentResolver();
        cr.insert(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, "no_notice"), cv);

        // Fire the clip changed event on the camera uri
        cr.notifyChange(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, deviceId), null);
    }
    /**
     * Posts at maximum priority without a group, under tag deviceId and the doorbell group
     * resource id, then schedules removal of that same tag and id pair.
     */
    private static void sendDoorbellNotification(String deviceId, String title, long timestamp, PendingIntent pendingIntent, Bitmap logo) {
        Context context = App.getInstance();
        String contentText = context.getString(R.string.notif_doorbell_text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, deviceId)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(timestamp)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL);
        // When a picture exists, it shows as the large icon while collapsed and as the big picture
        // when expanded; bigLargeIcon(null) hides the large icon in the expanded view.
        if (logo != null)
            builder.setLargeIcon(logo)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigLargeIcon(null)
                            .bigPicture(logo)
                    );
        builder.setCategory(Notification.CATEGORY_EVENT);
        NotificationManagerCompat.from(context).notify(
                deviceId,
                R.string.notif_channel_group_id_doorbell,
                builder.build()
        );
        NotificationUtils.scheduleAutoDismiss(deviceId, R.string.notif_channel_group_id_doorbell);
    }
    /**
     * Differs from the doorbell sender only in using the default priority and in grouping under
     * the app name. The video resource id keeps it in a separate slot from a doorbell notice for
     * the same camera.
     */
    private static void sendVideoNotification(String deviceId, String contentTitle, String contentText, long timestamp, PendingIntent pendingIntent, Bitmap logo) {
        Context context = App.getInstance();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, deviceId)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(pendingIntent)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setWhen(timestamp)
                .setGroup(context.getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_ALL);
        if (logo != null)
            builder.setLargeIcon(logo)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigLargeIcon(null)
                            .bigPicture(logo)
                    );
        builder.setCategory(Notification.CATEGORY_EVENT);
        NotificationManagerCompat.from(context).notify(
                deviceId,
                R.string.notif_channel_group_id_video,
                builder.build()
        );

        // Auto-dismiss is scheduled for the same tag and id pair that was just posted.
        NotificationUtils.scheduleAutoDismiss(deviceId, R.string.notif_channel_group_id_video);
    }

    // Prevent class instantiation
    private CameraNotificationHandler() {
    }
}
