/*
 * Stand-in for Firebase Remote Config (not served): no fetched values, so every key answers the
 * library's static default.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    public boolean getBoolean(String key) {
        return false;
    }
}
