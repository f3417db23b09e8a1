/*
 * Typed getters and setters over the private "telvilix" SharedPreferences file, all writing
 * through put, which picks the editor call from the value's runtime type. Per-device and per-user
 * values share the file by building their keys from a prefix and ids. The biometric check also
 * reads the default preferences file, and stored PINs are decrypted with EncryptionManager.
 */
package com.telvilix.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.telvilix.App;

/**
 * The app's settings and small flags, kept in one SharedPreferences file.
 */
public final class Persistence {

    private static final String PREFS = "telvilix";

    private Persistence() {
    }

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key; Booleans, Integers and Longs keep their types; anything else
     * is stored as its toString text. apply writes to disk asynchronously, but later reads through
     * prefs() see the new value at once.
     */
    private static void put(String key, Object value) {
        final SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static long getReviewCheckTime() {
        return prefs().getLong("review_check_time", 0);
    }

    public static void saveReviewCheckTime(long time) {
        put("review_check_time", time);
    }

    public static boolean getUseCelsius() {
        return prefs().getBoolean("use_celsius", false);
    }

    public static void saveUseCelsius(boolean useCelsius) {
        put("use_celsius", useCelsius);
    }

    public static boolean getValidateOnResume() {
        return prefs().getBoolean("validate_on_resume", false);
    }

    public static void saveValidateOnResume(boolean validate) {
        put("validate_on_resume", validate);
    }

    public static boolean getValidateOnDisarm() {
        return prefs().getBoolean("validate_on_disarm", false);
    }

    public static void saveValidateOnDisarm(boolean validate) {
        put("validate_on_disarm", validate);
    }

    public static int getBackgroundDuration() {
        return prefs().getInt("background_duration", 0);
    }

    public static void saveBackgroundDuration(int seconds) {
        put("background_duration", seconds);
    }

    /**
     * An inherited preference is set by the account owner for all of the account's users.
     */
    public static boolean isInherited(String key) {
        // Stored under the key with an "inherited_" prefix, so any setting can carry the flag; it
        // is false until set.
        return prefs().getBoolean("inherited_" + key, false);
    }

    public static void setInherited(String key, boolean inherited) {
        put("inherited_" + key, inherited);
    }

    public static String getUserPrimaryColor() {
        return prefs().getString("user_primary_color", null);
    }

    public static void saveUserPrimaryColor(int color) {
        // Stored as decimal text, for example 255 as "255". getUserPrimaryColor returns that text,
        // or null when no color is saved.
        put("user_primary_color", String.valueOf(color));
    }

    public static void deleteUserPrimaryColor() {
        put("user_primary_color", null);
    }

    /**
     * Biometrics can stand in for the password once the user allows it on the settings screen
     * (the "allow_biometrics" switch) and a sign-in has stored the credentials.
     */
    public static boolean allowBiometrics() {
        // The switch lives in the default preferences file, while the token lives in this class's
        // file; both must be present.
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("allow_biometrics", false)
                && getBiometricToken() != null;
    }

    public static String getBiometricToken() {
        return prefs().getString("biometric_token", null);
    }

    public static void saveBiometricToken(String encryptedToken) {
        put("biometric_token", encryptedToken);
    }

    public static boolean isMyPinStored(String userId, String deviceId) {
        // A PIN that is stored but fails to decrypt counts as not stored.
        return getMyStoredPin(userId, deviceId) != null;
    }

    public static String getMyStoredPin(String userId, String deviceId) {
        // Keyed per user and device as pin_<userId>_<deviceId>. The stored value is
        // EncryptionManager ciphertext.
        final String pin = prefs().getString("pin_" + userId + "_" + deviceId, null);
        return pin == null ? null : EncryptionManager.decrypt(pin);
    }

    public static void cacheRequest(String deviceId, String request) {
        // Two separate writes under fixed keys, so only one cached request exists at a time, and
        // each call replaces the last.
        put("cached_request_device", deviceId);
        put("cached_request", request);
    }

    public static void saveLastSyncTime(long time) {
        put("last_sync_time", time);
    }

    public static boolean hasBeenShowcased(long id) {
        return prefs().getBoolean("showcase_" + id, false);
    }

    public static boolean saveShowcaseId(long id, boolean showcased) {
        put("showcase_" + id, showcased);
        // Returns the value it stored, so a caller can save and test in one expression.
        return showcased;
    }

    /**
     * Marks the first visit of a device's dashboard; the favourites suggestion is due from then on.
     */
    public static void setFavoritesSuggestionTime(String deviceId) {
        // Only the first call stores a time; later visits leave it unchanged.
        if (!prefs().contains("favorites_suggestion_" + deviceId)) {
            put("favorites_suggestion_" + deviceId, System.currentTimeMillis());
        }
    }

    public static boolean isTimeToSuggestFavorites(String deviceId) {
        // True from the first dashboard visit on, unless the suggestion was declined. The stored
        // time itself is not compared here.
        return prefs().contains("favorites_suggestion_" + deviceId) && !declinedFavorites(deviceId);
    }

    public static boolean declinedFavorites(String deviceId) {
        return prefs().getBoolean("favorites_declined_" + deviceId, false);
    }

    public static void saveDeclinedFavorites(String deviceId, boolean declined) {
        put("favorites_declined_" + deviceId, declined);
    }

    public static boolean wereFavoritesAdded(String deviceId) {
        return prefs().getBoolean("favorites_added_" + deviceId, false);
    }

    public static void saveFavoritesAdded(String deviceId, boolean added) {
        put("favorites_added_" + deviceId, added);
    }
}
