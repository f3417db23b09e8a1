/*
 * Maps each notification kind to the JSON:API type string of its records, so zone, camera and
 * doorbell notices can be told apart or requested by type.
 */
package com.telvilix.enums.helix;

/**
 * Kinds of push notification, by the JSON:API type of their notification records.
 */
public enum PushNoticeType {
    ZONES("events-notifications-zones"),
    CAMERAS("events-notifications-cameras"),
    DOORBELLS("events-notifications-doorbells");

    private final String mJsonString;

    PushNoticeType(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
