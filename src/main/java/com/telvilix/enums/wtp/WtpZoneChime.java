/*
 * Reads a zone's chime setting from the first comma-separated part of its token name, and gives
 * the value to write back.
 */
package com.telvilix.enums.wtp;

/**
 * Chime of an Alder WTP zone, held as the first comma-separated part of its token name. Values
 * start with "0" or "9", the two first digits HelixResponse keeps in a received name.
 */
public enum WtpZoneChime {
    NO_CHIME("0"),
    CHIME_1("91"),
    CHIME_2("92"),
    DOORBELL_1("93"),
    DOORBELL_2("94");

    private final String mValueString;

    /**
     * Returns null for a null name or an unknown first part.
     */
    public static WtpZoneChime getFromZoneName(String zoneName) {
        if (zoneName != null) {
            // split always returns at least one element, so [0] exists; "91,320,1005" gives "91"
            // and so CHIME_1, while "" or "5,320" give null.
            String value = zoneName.split(",")[0];
            for (WtpZoneChime chime : values()) {
                if (chime.mValueString.equals(value)) {
                    return chime;
                }
            }
        }
        return null;
    }

    WtpZoneChime(String valueString) {
        mValueString = valueString;
    }

    public String getValueString() {
        return mValueString;
    }
}
