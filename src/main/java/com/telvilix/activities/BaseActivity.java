/*
 * Gives every signed-in screen the same session handling, which happens in a fixed order.
 */
package com.telvilix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.users.AccountUser;

/**
 * A screen of the signed-in user. With nobody signed in it hands over to LoginActivity and
 * finishes, so subclasses check isFinishing() after super.onCreate. ACTION_LOGIN_NEEDED (a 401, a
 * rejected token, a logout) ends the session the same way. A screen coming to the front opens the
 * live link.
 */
public class BaseActivity extends BaseBrandedActivity {

    /**
     * Protected so that subclasses can send on the same local bus; MainActivity's logout sends
     * ACTION_LOGIN_NEEDED through it.
     */
    protected LocalBroadcastManager mBroadcastMan;

    private final BroadcastReceiver mLoginNeededReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startLogin();
        }
    };

    private void startLogin() {
        // The flags clear the whole task, so Back cannot return to a signed-in screen, and reLogin
        // makes LoginActivity sign out before it shows the form.
        startActivity(new Intent(this, LoginActivity.class)
                .putExtra("reLogin", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastMan = LocalBroadcastManager.getInstance(this);
        // On this path the receiver is never registered, and the caller sees isFinishing() as
        // true.
        if (TextUtils.isEmpty(AccountUser.getSelf().getApiUserId())) {
            startLogin();
            return;
        }
        mBroadcastMan.registerReceiver(mLoginNeededReceiver, new IntentFilter("ACTION_LOGIN_NEEDED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // maybeRefreshToken connects the socket once the token is good.
        App.sMainExecutor.execute(() -> SharedHttpClient.getInstance().maybeRefreshToken());
    }

    /**
     * Up goes back the way Back does, so a screen's unsaved-changes prompt applies.
     */
    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so a logout broadcast cannot reach a destroyed
        // screen.
        mBroadcastMan.unregisterReceiver(mLoginNeededReceiver);
        super.onDestroy();
    }
}
