/*
 * Maps notification event names from JSON to constants, each with a display string and a fixed
 * flag for whether the event is hidden; getFromValue turns each constant's getJsonString value
 * back into that constant.
 */
package com.telvilix.enums;

import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.enums.helix.Displayable;

public enum NotificationEvent implements Displayable {
    ALARMS("alarms", R.string.alarms, false),
    ARM_DISARM("openClose", R.string.arm_state_changes, false),
    BYPASSES("bypassesDisables", R.string.bypasses_disables, false),
    DOORBELL("doorbell", R.string.doorbell, true),
    MOTION("motion", R.string.motion, true),
    SUPERVISORY("supervisory", R.string.supervision_changes, false),
    TEST_MISC("testMisc", R.string.test_misc, true),
    TROUBLES("troubles", R.string.troubles, false),
    UNKNOWN("unknown", R.string.unknown_type, true);

    private final String mJsonString;
    private final int mStringResourceId;
    private final boolean mHide;

    // Convenience method
    public static NotificationEvent getFromValue(String value) {
        // Null or empty input gives UNKNOWN, and so does any unlisted name. Matching is
        // case-sensitive, so "Motion" gives UNKNOWN rather than MOTION.
        if (TextUtils.isEmpty(value)) {
            return UNKNOWN;
        }

        return switch (value) {
            case "alarms" -> ALARMS;
            case "openClose" -> ARM_DISARM;
            case "bypassesDisables" -> BYPASSES;
            case "doorbell" -> DOORBELL;
            case "motion" -> MOTION;
            case "supervisory" -> SUPERVISORY;
            case "testMisc" -> TEST_MISC;
            case "troubles" -> TROUBLES;
            default -> UNKNOWN;
        };
    }

    /*package*/ NotificationEvent(String jsonString, int stringResourceId, boolean hide) {
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
        mHide = hide;
    }

    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }

    /**
     * The flag is fixed per constant and is true for DOORBELL, MOTION, TEST_MISC and UNKNOWN.
     */
    public boolean shouldHide() {
        return mHide;
    }
}
