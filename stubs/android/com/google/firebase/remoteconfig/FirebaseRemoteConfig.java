/*
 * Stand-in for Firebase Remote Config (not served): it answers the values that stubs/remote_config.json
 * sets for the app, kept as the service serves a fetch ({"entries": {"key": "value"}}) and read as
 * fetched and activated; a key that file does not set answers the library's static default.
 */
package com.google.firebase.remoteconfig;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    /** The strings the library reads as true; any other value is false. */
    private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private JSONObject mEntries = new JSONObject();

    private FirebaseRemoteConfig() {
        try {
            mEntries = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/remote_config.json")), StandardCharsets.UTF_8))
                    .getJSONObject("entries");
        } catch (Exception e) {
            // no values served: every key answers its default
        }
    }

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    public boolean getBoolean(String key) {
        // No in-app defaults exist here: a key absent from the file reads false, where the library
        // would first answer a default set through setDefaultsAsync.
        return TRUE.matcher(mEntries.optString(key)).matches();
    }
}
