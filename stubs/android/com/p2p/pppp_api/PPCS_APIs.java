/*
 * A null or empty init string, or deinitialising when not initialised, returns -1; the log gives a
 * length, never the string.
 */
package com.p2p.pppp_api;

import android.util.Log;

/**
 * Stand-in for a vendor's native P2P library (not served; no native library here): it keeps the
 * initialised state and logs under the tag "PPCS_APIs". 0 is success, as in the callers.
 */
public class PPCS_APIs {

    private static boolean sInitialized;

    public static int PPCS_Initialize(byte[] initString) {
        if (initString == null || initString.length == 0) {
            return -1;
        }
        sInitialized = true;
        Log.d("PPCS_APIs", "initialize " + new String(initString).split(":")[0].length() + " chars");
        return 0;
    }

    public static int PPCS_DeInitialize() {
        if (!sInitialized) {
            return -1;
        }
        sInitialized = false;
        Log.d("PPCS_APIs", "deinitialize");
        return 0;
    }
}
