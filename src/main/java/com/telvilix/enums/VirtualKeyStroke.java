/*
 * Pairs each keypad key with the JSON name it is sent by; getJsonString returns that name
 * unchanged.
 */
package com.telvilix.enums;

/**
 * A key of the virtual keypad, sent by its JSON name in keypadKeyCodes.
 */
public enum VirtualKeyStroke {
    ;

    private final String mJsonString;

    VirtualKeyStroke(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
