/*
 * Turns a caret-separated zone name into readable text by dropping every caret, so the token list
 * shown below reads "FRONT DOOR".
 */
package com.telvilix.enums.igm;

/**
 * Zone names of Simon Connect panels are text tokens joined by "^", a space being a token of its
 * own ("FRONT^ ^DOOR").
 */
public final class IgmZoneTextToken {

    private IgmZoneTextToken() {
    }

    /**
     * Joins the tokens into readable text; null stays null.
     */
    public static String getZoneName(String tokens) {
        return tokens == null ? null : tokens.replace("^", "");
    }
}
