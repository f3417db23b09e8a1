/*
 * Holds each setpoint scale's JSON name, which getJsonString returns for the scale field when
 * sending.
 */
package com.telvilix.enums.helix;

/**
 * A Z-Wave thermostat setpoint scale, sent by its JSON name as scale.
 */
public enum TemperatureScale {
    ;

    private final String mJsonString;

    TemperatureScale(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
