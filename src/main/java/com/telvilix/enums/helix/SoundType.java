/*
 * Maps scene sound names to constants and labels; unlike SirenType it has no fallback, so reading
 * can yield null.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Sounds a scene action can play, by the JSON name in soundType.
 */
public enum SoundType implements Displayable {
    CHIME("chime", R.string.chime),
    DOORBELL("doorbell", R.string.doorbell),
    /**
     * ALARM reuses the zone alarm label.
     */
    ALARM("alarm", R.string.zone_alarm);

    private final String mJsonString;
    private final int mStringResourceId;

    /**
     * Returns null for an unknown name.
     */
    public static SoundType getFromValue(String value) {
        // A null or mis-cased name such as "Chime" matches nothing and gives null, which callers
        // must handle before calling getJsonString or getStringResourceId.
        for (SoundType soundType : values()) {
            if (soundType.mJsonString.equals(value)) {
                return soundType;
            }
        }
        return null;
    }

    SoundType(String jsonString, int stringResourceId) {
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
