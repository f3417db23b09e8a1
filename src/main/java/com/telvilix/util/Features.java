package com.telvilix.util;

import android.database.Cursor;
import android.net.Uri;

import com.telvilix.App;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;

/**
 * What the service enables for each device, as flags on the device list's rows
 * (home_automation, interactive, notifications). update() reloads that list and the account's users.
 */
public class Features {

    public interface OnSyncCompleteListener {
        void onSyncComplete();
    }

    private static final Features sInstance = new Features();

    public static Features getInstance() {
        return sInstance;
    }

    public void update() {
        AlulaResponse.handleDevices(App.getInstance().getContentResolver(), AlulaRequest.getDevices());
        AlulaResponse.handleAccountUsers(App.getInstance().getContentResolver(), AlulaRequest.getAccountUsers());
    }

    /**
     * Updates in the background, then calls the listener on the main thread.
     */
    public void updateAsync(final OnSyncCompleteListener listener) {
        new AsyncTask<Void, Void, Void>(App.sMainExecutor) {
            @Override
            protected Void doInBackground(Void... params) {
                update();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                listener.onSyncComplete();
            }
        }.execute(false);
    }

    private static boolean isEnabled(String deviceId, String flag) {
        boolean enabled = false;
        final Cursor cursor = App.getInstance().getContentResolver().query(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), new String[]{flag}, null, null, null);
        if (cursor != null) {
            enabled = cursor.moveToFirst() && cursor.getInt(0) == 1;
            cursor.close();
        }
        return enabled;
    }

    /**
     * True when the account has a camera.
     */
    public boolean showCameras() {
        final Cursor cursor = App.getInstance().getContentResolver().query(DevicesTable.CONTENT_URI,
                new String[]{"device_id"}, "is_camera = 1", null, null);
        final boolean cameras = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return cameras;
    }

    public boolean showHomeAutomation(String deviceId) {
        return isEnabled(deviceId, "home_automation");
    }

    public boolean showScenes(String deviceId) {
        return isEnabled(deviceId, "home_automation");
    }

    public boolean showSecurity(String deviceId) {
        return isEnabled(deviceId, "interactive");
    }

    public boolean showSecurityNotifications(String deviceId) {
        return isEnabled(deviceId, "notifications");
    }

    /**
     * This build has the camera screens.
     */
    public boolean doesAppSupportCameras() {
        return true;
    }

    /**
     * This build has the security system screens.
     */
    public boolean doesAppSupportSecurity() {
        return true;
    }
}
