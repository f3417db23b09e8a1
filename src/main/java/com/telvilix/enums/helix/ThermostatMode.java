/*
 * Maps thermostat modes to their JSON names and labels, and reads unknown names as an UNKNOWN
 * constant instead of null.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Z-Wave thermostat modes, by the JSON name sent as mode.
 */
public enum ThermostatMode implements Displayable {
    OFF("off", R.string.off),
    HEAT("heat", R.string.heat),
    COOL("cool", R.string.tstat_cool),
    AUTO("auto", R.string.tstat_auto),
    UNKNOWN(null, R.string.unknown_type);

    private final String mJsonString;
    private final int mStringResourceId;

    /**
     * Never null: an unknown name gives UNKNOWN.
     */
    public static ThermostatMode getFromValue(String value) {
        for (ThermostatMode mode : values()) {
            // UNKNOWN holds null and is skipped by the null check, so it is reached only as the
            // fallback; "heat" gives HEAT, while "Heat" or null give UNKNOWN.
            if (mode.mJsonString != null && mode.mJsonString.equals(value)) {
                return mode;
            }
        }
        return UNKNOWN;
    }

    ThermostatMode(String jsonString, int stringResourceId) {
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
    }

    /**
     * Null for UNKNOWN.
     */
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
