/*
 * Maps the JSON alarm names a panel reports to constants and their label strings, through the
 * Displayable interface. getFromValue turns received text into a constant, and getJsonString gives
 * the text back for sending.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * The alarm a panel or partition reports in alarmType, and a scene alarm trigger's type.
 */
public enum AlarmType implements Displayable {
    NO_ALARM("noAlarm", R.string.no_alarm),
    BURGLARY("burglary", R.string.burglary),
    FIRE("fire", R.string.fire),
    PANIC("panic", R.string.panic),
    MEDICAL("medical", R.string.medical),
    CO("co", R.string.co);

    private final String mJsonString;
    private final int mStringResourceId;

    /**
     * Never null: an absent, empty or unknown name reads as NO_ALARM.
     */
    public static AlarmType getFromValue(String value) {
        // TextUtils.isEmpty covers both null and "", so neither reaches the loop; "fire" gives
        // FIRE, while "Fire" gives NO_ALARM because the match is case-sensitive.
        if (!TextUtils.isEmpty(value)) {
            for (AlarmType alarmType : values()) {
                if (alarmType.mJsonString.equals(value)) {
                    return alarmType;
                }
            }
        }
        return NO_ALARM;
    }

    AlarmType(String jsonString, int stringResourceId) {
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
    }

    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
