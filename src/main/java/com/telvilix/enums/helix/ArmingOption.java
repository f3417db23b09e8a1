/*
 * Names the two arming flags; getJsonString gives the key under which each flag goes into a
 * request or into a scene action's data.
 */
package com.telvilix.enums.helix;

/**
 * Arming flags, keyed by these JSON names in arming requests and scene action data.
 */
public enum ArmingOption {
    ARM_SILENT("armSilent"),
    NO_ENTRY_DELAY("noEntryDelay");

    private final String mJsonString;

    ArmingOption(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
