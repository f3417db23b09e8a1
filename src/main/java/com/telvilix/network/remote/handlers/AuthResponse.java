/*
 * Routes authentication events by their "name": an expired-token event zeroes the shared client's
 * token expiration and asks it to refresh, a rejected-token event broadcasts a local
 * "ACTION_LOGIN_NEEDED" intent, and any other name is ignored.
 */
package com.telvilix.network.remote.handlers;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.network.remote.SharedHttpClient;

import org.json.JSONObject;

public class AuthResponse
{
    public static void processEvent(JSONObject event)
    {
        String name = event.optString("name");
        // An event with a missing or empty name matches no case, so it is dropped here.
        if (TextUtils.isEmpty(name))
        {
            return;
        }
        switch (name)
        {
            case "accessTokenExpired":
                // Force the token to be treated as expired and refresh it right away.
                SharedHttpClient.getInstance().getToken().setExpiration(0);
                SharedHttpClient.getInstance().maybeRefreshToken();
                break;
            // A rejection is not retried here; the broadcast leaves handling to whatever has
            // registered a local receiver for this action.
            case "accessTokenRejected":
                Intent authIntent = new Intent("ACTION_LOGIN_NEEDED");
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(authIntent);
                break;
            case "accessTokenRefreshed":
                // Nothing to do.
                break;
        }
    }

    private AuthResponse()
    {
        // NOOP
    }
}
