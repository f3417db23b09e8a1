/*
 * Builds a vertical list of switches and a firmware button from the camera's stored row, and
 * finishes if there is no row. Each change is written to the local row first and then sent to the
 * camera through the single main executor, so the screen never waits on the network. The stored
 * columns and the button's enabled state keep the screen consistent when it is opened again.
 */
package com.telvilix.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.network.remote.commands.CameraRequest;

/**
 * The account owner's settings of one camera (extra "device_id"): motion detection, microphone,
 * night vision light and a firmware update when one is available.
 */
public class CameraSettingsActivity extends BaseActivity {

    private String mDeviceId;
    private LinearLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setTitle(R.string.camera_settings);
        mDeviceId = getIntent().getStringExtra("device_id");
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_size);
        mLayout.setPadding(padding, padding, padding, padding);
        // The device id is appended to the table URI, so the query addresses that one camera's
        // row.
        Uri uri = Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId);
        try (Cursor camera = getContentResolver().query(uri,
                new String[]{"detect_enabled", "microphone", "ir_light", "update_available"}, null, null, null)) {
            // If the provider returns no cursor or no row, the screen closes before any content
            // view is set.
            if (camera == null || !camera.moveToFirst()) {
                finish();
                return;
            }
            // Columns are read by their index in the projection above, and a stored 1 means the
            // feature is on.
            addSwitch(R.string.motion_detection, "detect_enabled", camera.getInt(0) == 1,
                    on -> CameraRequest.enableMotionDetection(mDeviceId, on));
            addSwitch(R.string.microphone, "microphone", camera.getInt(1) == 1,
                    on -> CameraRequest.enableMicrophone(mDeviceId, on));
            addSwitch(R.string.infrared_light, "ir_light", camera.getInt(2) == 1,
                    on -> CameraRequest.enableIRLight(mDeviceId, on));
            Button update = new Button(this);
            update.setText(R.string.update_firmware);
            update.setEnabled(camera.getInt(3) == 1);
            update.setOnClickListener(v -> {
                // The button is disabled and the flag cleared at once, so a second tap cannot send
                // the request again, and reopening the screen shows the button disabled.
                update.setEnabled(false);
                store("update_available", false);
                // The request runs off the UI thread; its result is not read, and the toast
                // reports only that the request was sent.
                App.sMainExecutor.execute(() -> CameraRequest.updateFirmware(mDeviceId));
                Toast.makeText(this, R.string.firmware_update_requested, Toast.LENGTH_SHORT).show();
            });
            mLayout.addView(update);
        }
        setContentView(mLayout);
    }

    /**
     * Each switch gets a Setter, which runs on the main executor's thread rather than the UI
     * thread.
     */
    private interface Setter {
        void set(boolean on);
    }

    private void addSwitch(int label, String column, boolean checked, Setter setter) {
        SwitchCompat view = new SwitchCompat(this);
        view.setText(label);
        view.setChecked(checked);
        // This listener fires only on changes after setChecked above, so the initial state is
        // neither stored nor sent.
        view.setOnCheckedChangeListener((CompoundButton button, boolean on) -> {
            store(column, on);
            App.sMainExecutor.execute(() -> setter.set(on));
        });
        mLayout.addView(view);
    }

    /**
     * Writes one boolean column of this camera's row.
     */
    private void store(String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getContentResolver().update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
    }
}
