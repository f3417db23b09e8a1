/*
 * Holds each colour component's JSON name for sending; getJsonString returns it as stored.
 */
package com.telvilix.enums.helix;

/**
 * A Z-Wave colour component, sent by its JSON name as colorComponentId.
 */
public enum ColorComponent {
    ;

    private final String mJsonString;

    ColorComponent(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
