/*
 * Maps thermostat fan modes to their JSON names and labels, and reads received names back with
 * getFromValue.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Z-Wave thermostat fan modes, by the JSON name sent as fanMode.
 */
public enum ThermostatFanMode implements Displayable {
    /**
     * Each auto mode comes before its fixed-speed mode, and values() returns the constants in this
     * order.
     */
    AUTO_LOW("autoLow", R.string.tstat_fan_auto_low),
    LOW("low", R.string.tstat_fan_low),
    AUTO_HIGH("autoHigh", R.string.tstat_fan_auto_high),
    HIGH("high", R.string.tstat_fan_high);

    private final String mJsonString;
    private final int mStringResourceId;

    /**
     * Returns null for an unknown name.
     */
    public static ThermostatFanMode getFromValue(String value) {
        // Matching is exact and case-sensitive: "autoLow" gives AUTO_LOW, while "auto_low",
        // "AUTOLOW" or null give null, so callers must check the result.
        for (ThermostatFanMode mode : values()) {
            if (mode.mJsonString.equals(value)) {
                return mode;
            }
        }
        return null;
    }

    ThermostatFanMode(String jsonString, int stringResourceId) {
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
    }

    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
