/*
 * Wraps the system NotificationManager for channel upkeep and grouped notices. Channel calls do
 * nothing below Android O, where channels do not exist. scheduleAutoDismiss and
 * maybeShowSummaryNotice act on notices already posted, found by tag and id or by the app-name
 * group.
 */
package com.telvilix.util;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvilix.App;
import com.telvilix.R;

import java.util.concurrent.TimeUnit;

/**
 * Notification channels (one per camera, in the video or doorbell group) and the notices' upkeep.
 */
public final class NotificationUtils {

    private static NotificationManager manager() {
        return (NotificationManager) App.getInstance().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /** False when notifications are off, or the channel is missing or blocked. */
    public static boolean isChannelEnabled(String channelId) {
        if (!NotificationManagerCompat.from(App.getInstance()).areNotificationsEnabled()) {
            return false;
        }
        // Below Android O there are no channels, so the app-wide switch checked above decides on
        // its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationChannel channel = manager().getNotificationChannel(channelId);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Android keeps the group and importance of a channel that exists already.
     */
    public static void createChannel(String groupId, String channelId, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = manager();
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        if (groupId != null) {
            // The group's id doubles as its visible name.
            manager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupId));
            channel.setGroup(groupId);
        }
        manager.createNotificationChannel(channel);
    }

    public static void deleteChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager().deleteNotificationChannel(channelId);
        }
    }

    public static void deleteChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes every channel of the app, including the summary channel, so channels must be
            // created again before notices are posted to them.
            for (NotificationChannel channel : manager().getNotificationChannels()) {
                manager().deleteNotificationChannel(channel.getId());
            }
        }
    }

    /** Camera notices are gone after 15 minutes, the age after which a push is no longer shown. */
    public static void scheduleAutoDismiss(String tag, int id) {
        // The cancel runs on App.sScheduledExecutor 15 minutes later and matches the notice by
        // both tag and id.
        App.sScheduledExecutor.schedule(() -> NotificationManagerCompat.from(App.getInstance()).cancel(tag, id),
                15, TimeUnit.MINUTES);
    }

    /** Once two or more notices of the app's group are shown, a summary holds them together. */
    public static void maybeShowSummaryNotice(String title) {
        String group = App.getInstance().getString(R.string.app_name);
        int count = 0;
        for (StatusBarNotification notification : manager().getActiveNotifications()) {
            // Counts the app's grouped notices, leaving out the summary itself, whose notice id is
            // the notif_channel_id_summary resource id.
            if (group.equals(notification.getNotification().getGroup())
                    && notification.getId() != R.string.notif_channel_id_summary) {
                count++;
            }
        }
        // With fewer than two grouped notices no summary is posted, and a summary already shown is
        // left as it is.
        if (count < 2) {
            return;
        }
        // Posted on the channel whose id is the notif_channel_id_summary string, with the count as
        // summary text. Posting again under the same id replaces the earlier summary.
        NotificationManagerCompat.from(App.getInstance()).notify(R.string.notif_channel_id_summary,
                new NotificationCompat.Builder(App.getInstance(), App.getInstance().getString(R.string.notif_channel_id_summary))
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.InboxStyle().setSummaryText(String.valueOf(count)))
                        .setGroup(group)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .build());
    }

    private NotificationUtils() {
    }
}
