/*
 * Both calls only write a debug line and keep no state, so their order and repetition change
 * nothing.
 */
package com.decoder.util;

import android.util.Log;

/** Stand-in for a vendor's native AES codec (not served; no native library here): logs under "AESCodec". */
public class AESCodec {

    public static void AES_Init() {
        Log.d("AESCodec", "init");
    }

    public static void AES_Deinit() {
        Log.d("AESCodec", "deinit");
    }
}
