/*
 * Builds the screen for one user from the EXTRA_USER_ID extra. The toolbar is set up first, with
 * its title taken from the caller's "title" extra. The user's details and system-access list then
 * go into two containers, each fragment built from that same id.
 */
package com.telvilix.activities;

import android.os.Bundle;

import com.telvilix.R;
import com.telvilix.fragments.SystemAccessListFragment;
import com.telvilix.fragments.UserInfoFragment;

/**
 * One account user: name and e-mail, and the user's access to each system.
 */
public class ManageUserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is already finishing after the base setup, nothing below runs and no
        // layout or fragment is created.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_manage_user);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        // On recreation the fragment manager restores both fragments itself, so they are only
        // added on the first launch.
        if (savedInstanceState == null) {
            String userId = getIntent().getStringExtra("EXTRA_USER_ID");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_detail, UserInfoFragment.newInstance(userId), "user_info")
                    .replace(R.id.system_access, SystemAccessListFragment.newInstance(userId), "system_access")
                    .commit();
        }
    }
}
