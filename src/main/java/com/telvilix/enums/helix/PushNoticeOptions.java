/*
 * Chooses which zone status a zone notification covers from the zone's component, and writes that
 * status out through toString.
 */
package com.telvilix.enums.helix;

/**
 * The zone status a zone notification is about. toString gives the JSON name, the zoneStatus key.
 */
public enum PushNoticeOptions {
    OPEN("open"),
    ALARM("alarm");

    private final String mJsonString;

    /**
     * Door, window, tilt and motion zones notify on open; every other zone on alarm.
     */
    public static PushNoticeOptions determineFromZoneType(Component component) {
        return Component.alwaysShowNotifications(component) ? OPEN : ALARM;
    }

    PushNoticeOptions(String jsonString) {
        mJsonString = jsonString;
    }

    /**
     * Overridden so that string concatenation and String.valueOf give "open" or "alarm" rather
     * than the constant name.
     */
    @Override
    public String toString() {
        return mJsonString;
    }
}
