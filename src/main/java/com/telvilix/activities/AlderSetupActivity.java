/*
 * Shows ActivateMonitoringFragment for the panel in content_detail, below a toolbar titled for
 * monitoring activation. The activity does nothing more if BaseActivity has already finished it
 * for sign-in.
 */
package com.telvilix.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.telvilix.R;
import com.telvilix.fragments.alder.ActivateMonitoringFragment;

/**
 * Hosts the setup steps of the Alder panel under the "EXTRA_DEVICE_ID" extra, starting with the
 * activation of its monitoring.
 */
public class AlderSetupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity finishes the screen when nobody is signed in.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_alder_setup);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.activate_monitoring);
        // Skipped on recreation, because the restored fragment keeps its own arguments.
        if (savedInstanceState == null) {
            // The device id passes straight from the intent to the fragment and is null when the
            // extra is absent.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_detail, ActivateMonitoringFragment.newInstance(getIntent().getStringExtra("EXTRA_DEVICE_ID")))
                    .commit();
        }
    }
}
