/*
 * Holds each setpoint type's JSON name, which getJsonString returns for the setpointType field
 * when sending.
 */
package com.telvilix.enums.helix;

/**
 * A Z-Wave thermostat setpoint type, sent by its JSON name as setpointType.
 */
public enum ThermostatSetpointType {
    ;

    private final String mJsonString;

    ThermostatSetpointType(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
