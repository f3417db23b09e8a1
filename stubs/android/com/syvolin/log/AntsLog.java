/*
 * Passes tag and message unchanged to android.util.Log.d.
 */
package com.syvolin.log;

import android.util.Log;

/** Stand-in for the Yi camera SDK log (not served). */
public class AntsLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
