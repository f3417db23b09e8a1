/*
 * Maps keypad button values in scene trigger data to constants by the literal text a key sends: a
 * digit, "*", "#" or an action name. getFromValueString reads that text, and getValueString gives
 * it back.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * PINPad and keypad buttons, by the value string in the button of scene trigger data. Keys that
 * show their own value have no label (-1).
 */
public enum MobDevButton implements Displayable {
    KEY_0("0", -1), KEY_1("1", -1), KEY_2("2", -1), KEY_3("3", -1), KEY_4("4", -1),
    KEY_5("5", -1), KEY_6("6", -1), KEY_7("7", -1), KEY_8("8", -1), KEY_9("9", -1),
    STAR("*", -1),
    POUND("#", -1),
    AWAY("away", R.string.arm_away),
    STAY("stay", R.string.arm_stay),
    DISARM("disarm", R.string.disarm),
    PANIC("panic", R.string.panic),
    FIRE("fire", R.string.fire),
    MEDICAL("medical", R.string.medical),
    UNKNOWN(null, R.string.unknown_type);

    private final String mValueString;
    private final int mStringResourceId;

    /**
     * Never null: an unknown value gives UNKNOWN.
     */
    public static MobDevButton getFromValueString(String value) {
        // UNKNOWN holds null and is skipped, so "7" gives KEY_7, "#" gives POUND, and null or
        // "Away" give UNKNOWN.
        for (MobDevButton button : values()) {
            if (button.mValueString != null && button.mValueString.equals(value)) {
                return button;
            }
        }
        return UNKNOWN;
    }

    MobDevButton(String valueString, int stringResourceId) {
        mValueString = valueString;
        mStringResourceId = stringResourceId;
    }

    /**
     * This is -1 for the digit, star and pound keys, so it must be checked before it is used as a
     * resource id.
     */
    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }

    public String getValueString() {
        return mValueString;
    }
}
