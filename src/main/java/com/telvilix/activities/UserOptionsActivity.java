/*
 * Hosts the options screen for one user on one panel. The device, user and parent ids and the
 * "master" flag are read from the intent and handed straight to UserOptionsFragment in
 * content_detail.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import com.telvilix.R;
import com.telvilix.fragments.UserOptionsFragment;

/**
 * A user's options on one panel: PIN, key fob, master, bypass and arming levels.
 */
public class UserOptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_user);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.user_options);
        // Only the first creation adds the fragment; after recreation the fragment manager
        // restores it together with its arguments.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_detail,
                    UserOptionsFragment.newInstance(intent.getStringExtra("EXTRA_DEVICE_ID"), intent.getStringExtra("EXTRA_USER_ID"),
                            intent.getStringExtra("EXTRA_PARENT_ID"), intent.getBooleanExtra("master", false)),
                    "user_options").commit();
        }
    }
}
