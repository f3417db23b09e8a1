/*
 * Shows NewUserFragment under the "new_user" tag in content_detail, below a toolbar with an up
 * arrow and the add-user title.
 */
package com.telvilix.activities;

import android.os.Bundle;

import com.telvilix.R;
import com.telvilix.fragments.NewUserFragment;

/**
 * Adds a user to the account.
 */
public class AddUserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity may already have sent the user to sign in, in which case no layout is set
        // up.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_user);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_user);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and a second replace would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_detail, new NewUserFragment(), "new_user").commit();
        }
    }
}
