/*
 * Maps weekdays to both a JSON name and a numeric code through Mapable; each code equals the
 * constant's position in declaration order.
 */
package com.telvilix.enums.helix;

/**
 * Days of the week, by the JSON name in dayOfWeek. Byte codes run from 0 (Sunday) to 6.
 */
public enum Weekday implements Mapable {
    SUNDAY(0, "sunday"),
    MONDAY(1, "monday"),
    TUESDAY(2, "tuesday"),
    WEDNESDAY(3, "wednesday"),
    THURSDAY(4, "thursday"),
    FRIDAY(5, "friday"),
    SATURDAY(6, "saturday");

    private final int mByteCode;
    private final String mJsonString;

    /**
     * Never null: an unknown name gives SUNDAY.
     */
    public static Weekday getFromValue(String value) {
        for (Weekday weekday : values()) {
            // The match is exact and case-sensitive: "monday" gives MONDAY, while "Monday", null
            // or "" fall back to SUNDAY, code 0.
            if (weekday.mJsonString.equals(value)) {
                return weekday;
            }
        }
        return SUNDAY;
    }

    Weekday(int byteCode, String jsonString) {
        mByteCode = byteCode;
        mJsonString = jsonString;
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }
}
