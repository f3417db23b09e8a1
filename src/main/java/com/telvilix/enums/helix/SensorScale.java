/*
 * Holds each sensor scale's JSON name, which getJsonString returns for the scale field of a
 * request.
 */
package com.telvilix.enums.helix;

/**
 * A Z-Wave multilevel sensor scale, sent by its JSON name as scale.
 */
public enum SensorScale {
    ;

    private final String mJsonString;

    SensorScale(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
