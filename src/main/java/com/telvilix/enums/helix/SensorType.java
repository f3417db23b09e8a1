/*
 * Holds each sensor type's JSON name, which getJsonString returns for the sensorType field when
 * sending.
 */
package com.telvilix.enums.helix;

/**
 * A Z-Wave sensor type, sent by its JSON name as sensorType.
 */
public enum SensorType {
    ;

    private final String mJsonString;

    SensorType(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
