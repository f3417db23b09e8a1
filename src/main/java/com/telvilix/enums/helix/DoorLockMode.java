/*
 * Pairs each lock mode with one JSON name, used both when setting a lock and when reading its
 * current state.
 */
package com.telvilix.enums.helix;

/**
 * Z-Wave door lock modes, by the JSON names of doorLockMode and currentDoorLockMode.
 */
public enum DoorLockMode {
    SECURED("secured"),
    UNSECURED("unsecured");

    private final String mJsonString;

    DoorLockMode(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
