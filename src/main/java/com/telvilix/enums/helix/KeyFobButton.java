/*
 * Maps keyfob button names in scene trigger data to constants with labels, and falls back to
 * UNKNOWN for anything else.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Keyfob buttons, by the JSON name in the button of scene trigger data.
 */
public enum KeyFobButton implements Displayable {
    AWAY("away", R.string.arm_away),
    STAY("stay", R.string.arm_stay),
    DISARM("disarm", R.string.disarm),
    AUX("aux", R.string.aux_button),
    PANIC("panic", R.string.panic),
    UNKNOWN(null, R.string.unknown_type);

    private final String mJsonString;
    private final int mStringResourceId;

    /**
     * Never null: an unknown name gives UNKNOWN.
     */
    public static KeyFobButton getFromValue(String value) {
        for (KeyFobButton button : values()) {
            // UNKNOWN has no name, so it is skipped here and is reached only by the fallback;
            // "aux" gives AUX, while null or "Aux" give UNKNOWN.
            if (button.mJsonString != null && button.mJsonString.equals(value)) {
                return button;
            }
        }
        return UNKNOWN;
    }

    KeyFobButton(String jsonString, int stringResourceId) {
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
    }

    /**
     * Null for UNKNOWN.
     */
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
