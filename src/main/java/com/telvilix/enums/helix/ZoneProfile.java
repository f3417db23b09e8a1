/*
 * Derives a zone's display profile from its configuration JSON, and gives the name it is stored
 * under, taken from the matching UiType.
 */
package com.telvilix.enums.helix;

import org.json.JSONObject;

/**
 * The display profile a zone's configuration implies. Its JSON name is a UiType name, stored in
 * helix_zones.zone_profile.
 */
public enum ZoneProfile {
    DOOR(UiType.DOOR),
    GLASSBREAK(UiType.GLASSBREAK),
    FIRE(UiType.FIRE),
    MOTION(UiType.MOTION),
    PANIC(UiType.PANIC),
    HIGH_TEMP(UiType.HIGH_TEMP),
    WATER(UiType.WATER),
    CO(UiType.CO),
    KEYSWITCH(UiType.KEYSWITCH),
    NULL(UiType.NULL);

    /**
     * This supplies the stored name through getJsonString.
     */
    private final UiType mUiType;

    /**
     * Reads deviceType and inputIndex and follows UiType.getFromComponent, whose results all have
     * a constant of the same name here.
     */
    public static ZoneProfile determineFromConfigData(JSONObject zoneConfig) {
        // optString gives "" and optInt gives 0 when the key is absent, so a sparse config still
        // reaches Component.getFromValue.
        Component component = Component.getFromValue(zoneConfig.optString("deviceType"), zoneConfig.optInt("inputIndex"));
        return valueOf(UiType.getFromComponent(component).name());
    }

    ZoneProfile(UiType uiType) {
        mUiType = uiType;
    }

    public String getJsonString() {
        return mUiType.getJsonString();
    }
}
