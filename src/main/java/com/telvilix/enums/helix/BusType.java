/*
 * Turns the three bus flags of a panel definition into one constant, and maps that constant to and
 * from the name kept in storage. getFromBooleans builds the value when the flags are read, and
 * getFromValue reads the stored name back.
 */
package com.telvilix.enums.helix;

/**
 * How far a communicator controls the panel bus, from the panelDefinition flags. The JSON name is
 * stored in helixes.bus_type.
 */
public enum BusType {
    NONE("none"),
    KEY_SWITCH_ONLY("keySwitchOnly"),
    VIRTUAL_KEYPAD_ONLY("virtualKeypadOnly"),
    VIRTUAL_KEYPAD_AND_KEY_SWITCH("virtualKeypadAndKeySwitch"),
    FULL_CONTROL("fullControl"),
    ALL("all");

    private final String mJsonString;

    /**
     * Full control includes the virtual keypad, so full control with key switch arming is ALL.
     */
    public static BusType getFromBooleans(boolean panelBusFullControl, boolean panelBusVirtualKeypad, boolean keyswitchArming) {
        // Full control wins over the virtual keypad flag: true, true, false gives FULL_CONTROL,
        // not VIRTUAL_KEYPAD_ONLY.
        if (panelBusFullControl) {
            return keyswitchArming ? ALL : FULL_CONTROL;
        } else if (panelBusVirtualKeypad) {
            return keyswitchArming ? VIRTUAL_KEYPAD_AND_KEY_SWITCH : VIRTUAL_KEYPAD_ONLY;
        }
        return keyswitchArming ? KEY_SWITCH_ONLY : NONE;
    }

    /**
     * Null or unknown names give NONE.
     */
    public static BusType getFromValue(String value) {
        // A null value never matches, since equals(null) is false, so it falls through to NONE.
        for (BusType busType : values()) {
            if (busType.mJsonString.equals(value)) {
                return busType;
            }
        }
        return NONE;
    }

    BusType(String jsonString) {
        mJsonString = jsonString;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
