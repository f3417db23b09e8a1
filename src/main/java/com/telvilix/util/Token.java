/*
 * Holds the access token, refresh token and absolute expiry in memory, with explicit loading and
 * saving to the "token" preferences file. set only changes memory, so saveToCache must follow for
 * the values to survive a restart. clear wipes both memory and file.
 */
package com.telvilix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telvilix.App;

/**
 * The signed-in user's access and refresh tokens, kept in their own SharedPreferences file.
 */
public class Token {

    private String mAccessToken;
    private String mRefreshToken;
    /**
     * The expiry as epoch milliseconds; 0 makes the token count as expired.
     */
    private long mExpiration;

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("token", Context.MODE_PRIVATE);
    }

    public void loadFromCache() {
        final SharedPreferences prefs = prefs();
        mAccessToken = prefs.getString("access_token", null);
        mRefreshToken = prefs.getString("refresh_token", null);
        mExpiration = prefs.getLong("expiration", 0);
    }

    public void saveToCache() {
        prefs().edit().putString("access_token", mAccessToken).putString("refresh_token", mRefreshToken)
                .putLong("expiration", mExpiration).apply();
    }

    /**
     * Forgets both tokens, here and in the cache.
     */
    public void clear() {
        mAccessToken = null;
        mRefreshToken = null;
        mExpiration = 0;
        prefs().edit().clear().apply();
    }

    /**
     * @param expiresIn The access token's lifetime in seconds.
     */
    public void set(String accessToken, String refreshToken, long expiresIn) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        // An expiresIn of 3600 puts the expiry 3,600,000 ms after now.
        mExpiration = System.currentTimeMillis() + expiresIn * 1000;
    }

    public boolean isExpired() {
        // Also expired when there is no access token, as after loadFromCache with nothing saved,
        // where the expiration also defaults to 0.
        return TextUtils.isEmpty(mAccessToken) || System.currentTimeMillis() >= mExpiration;
    }

    public boolean isRefreshable() {
        return !TextUtils.isEmpty(mRefreshToken);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * Takes an absolute epoch-millisecond time, unlike set, which takes a lifetime in seconds.
     */
    public void setExpiration(long expiration) {
        mExpiration = expiration;
    }
}
