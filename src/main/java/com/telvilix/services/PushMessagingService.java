/*
 * Routes each incoming data push by its "type" value to the doorbell or video handler of
 * CameraNotificationHandler, giving it a mutable copy of the payload. Pushes with any other type,
 * or with no type, are dropped.
 */
package com.telvilix.services;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the app's data pushes; camera events (data "type": "doorbell" or "video") go to
 * CameraNotificationHandler.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // The handlers may add to the map, which RemoteMessage keeps read-only.
        Map<String, String> data = new HashMap<>(message.getData());
        // equals is called on the literal, so a payload without "type" falls through both branches
        // with no null check needed.
        if ("doorbell".equals(data.get("type"))) {
            CameraNotificationHandler.handleDoorbellNotification(data);
        } else if ("video".equals(data.get("type"))) {
            CameraNotificationHandler.handleVideoNotification(data);
        }
    }
}
