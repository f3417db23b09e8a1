/*
 * Maps each mobile device kind to the exact type text stored for it, spaces and capitals included,
 * such as "LED Keypad".
 */
package com.telvilix.enums.helix;

/**
 * Mobile device kinds, by the type text stored in helix_mobile_devices.type.
 */
public enum MobDevType {
    HELIPAD("Helipad"),
    LED_KEYPAD("LED Keypad"),
    HELITOUCH("HeliTouch"),
    TOUCHPAD_PRO("Touchpad Pro"),
    HELIRAZOR("HeliRazor Siren");

    private final String mJsonString;

    MobDevType(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
