/*
 * Maps the siren choices for a sound to their JSON names and labels, with all sirens as the
 * fallback when reading.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Sirens a sound plays on, by the JSON name in sirenType.
 */
public enum SirenType implements Displayable {
    ONBOARD("onboard", R.string.siren_1_onboard),
    WIRELESS("wireless", R.string.wireless_siren),
    ALL("all", R.string.all_sirens);

    private final String mJsonString;
    private final int mStringResourceId;

    /**
     * Never null: an unknown name gives ALL.
     */
    public static SirenType getFromValue(String value) {
        // Matching is exact and case-sensitive, so null, "" and "Wireless" all fall back to ALL.
        for (SirenType sirenType : values()) {
            if (sirenType.mJsonString.equals(value)) {
                return sirenType;
            }
        }
        return ALL;
    }

    SirenType(String jsonString, int stringResourceId) {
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
