/*
 * Passes the tokens to IgmZoneTextToken.getZoneName and returns its result, so both give the same
 * text and handle null the same way.
 */
package com.telvilix.enums.igm;

import android.content.Context;

/**
 * Readable names of Simon Connect zones, for lists that hold a Context.
 */
public final class ZoneTextToken {

    private ZoneTextToken() {
    }

    public static String getZoneName(Context context, String tokens) {
        return IgmZoneTextToken.getZoneName(tokens);
    }
}
