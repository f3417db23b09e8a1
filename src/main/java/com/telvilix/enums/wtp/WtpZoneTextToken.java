/*
 * Builds and reads token words. getFromWord and getNumeric turn a typed word into its token value,
 * getValueString gives that value as text, and getZoneName turns a stored token list back into
 * words. Numbers are offset by NUMERIC_BASE so that they never collide with the word tokens below
 * it.
 */
package com.telvilix.enums.wtp;

/**
 * A word of an Alder WTP token name "chime,word,word,...", each word a token value and 0 none.
 * The value of the number n is NUMERIC_BASE + n.
 */
public final class WtpZoneTextToken {

    private static final int KEYFOB = 167;
    private static final int ZONE = 320;
    private static final int NUMERIC_BASE = 1000;

    private final int mValue;

    private WtpZoneTextToken(int value) {
        mValue = value;
    }

    public static WtpZoneTextToken getNumeric(int number) {
        return new WtpZoneTextToken(NUMERIC_BASE + number);
    }

    /**
     * The token of a word of a name: a number, "Zone" or "Keyfob" (any case); null for others.
     */
    public static WtpZoneTextToken getFromWord(String word) {
        // Only one to three digits count as a number, so "42" gives the value 1042 and "1234"
        // gives null.
        if (word.matches("\\d{1,3}")) {
            return getNumeric(Integer.parseInt(word));
        }
        return word.equalsIgnoreCase("Zone") ? new WtpZoneTextToken(ZONE)
                : word.equalsIgnoreCase("Keyfob") ? new WtpZoneTextToken(KEYFOB) : null;
    }

    /**
     * Reads the words after the chime part, e.g. "0,320,1005,0,0,0" gives "Zone 5". Unknown
     * values read as nothing. A name that is not a token list, or null, is returned as is.
     */
    public static String getZoneName(String tokens) {
        // The pattern also accepts "" and lists with empty parts such as "0,,1007"; anything with
        // letters, for example "Front Door", is returned unchanged.
        if (tokens == null || !tokens.matches("\\d*(,\\d*)*")) {
            return tokens;
        }

        StringBuilder name = new StringBuilder();
        String[] values = tokens.split(",");
        // The loop starts at 1 to skip the chime part; a value of 0 or an unknown code gives an
        // empty word, which is skipped, so no double spaces appear.
        for (int i = 1; i < values.length; i++) {
            String word = values[i].isEmpty() ? ""
                    : new WtpZoneTextToken(Integer.parseInt(values[i])).getWord();
            if (!word.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(word);
            }
        }
        return name.toString();
    }

    private String getWord() {
        if (mValue >= NUMERIC_BASE) {
            return String.valueOf(mValue - NUMERIC_BASE);
        }
        return mValue == KEYFOB ? "Keyfob" : mValue == ZONE ? "Zone" : "";
    }

    public String getValueString() {
        return String.valueOf(mValue);
    }
}
