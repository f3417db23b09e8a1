/*
 * The listener is never called, and length and seek change nothing; any pause value other than 1
 * counts as resume.
 */
package com.eufy.security.p2p.jni;

import android.util.Log;

import com.galnolor.esiotkit.p2p.EncCloudVideoListener;

/**
 * Stand-in for a vendor's native cloud-video parser (not served; no native library here): it
 * keeps the parser state that the calls set and logs each call under the tag "ZMediaJNI".
 */
public class ZMediaJNI {

    private static final String TAG = "ZMediaJNI";

    private static String sPath;
    private static boolean sPaused;

    public static void initCloudParser(String path, boolean download, EncCloudVideoListener listener) {
        sPath = path;
        sPaused = false;
        Log.d(TAG, "init " + path + (download ? " download" : " play"));
    }

    public static void pauseCloudParser(int pause, long stampTime) {
        sPaused = pause == 1;
        Log.d(TAG, (sPaused ? "pause " : "resume ") + sPath + " at " + stampTime);
    }

    public static void setContentLength(long length, boolean download) {
        Log.d(TAG, "length " + sPath + " " + length);
    }

    public static void encSeekTo(long stampTime) {
        Log.d(TAG, "seek " + sPath + " to " + stampTime);
    }
}
