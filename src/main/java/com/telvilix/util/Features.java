/*
 * Reads per-device feature flags from the local devices table and refreshes that table, the
 * account users and the device-user links from the service. update runs the fetches in a fixed
 * order and stores their results through AlulaResponse. updateAsync runs update in the background
 * and reports back. The show methods and count answer questions from whatever the last sync
 * stored, through one shared singleton.
 */
package com.telvilix.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;

/**
 * What the service enables for each device, as flags on the device list's rows
 * (home_automation, interactive, notifications). update() reloads that list, the account's users and
 * who has access to each device.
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
        final ContentResolver resolver = App.getInstance().getContentResolver();
        // Devices are stored first because the loop below walks the device rows this call has just
        // written.
        AlulaResponse.handleDevices(resolver, AlulaRequest.getDevices());
        AlulaResponse.handleAccountUsers(resolver, AlulaRequest.getAccountUsers());
        final Cursor cursor = resolver.query(DevicesTable.CONTENT_URI, new String[]{"device_id"}, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            final String users = AlulaRequest.getDeviceUsers(cursor.getString(0));
            // Old links are deleted only when the fetch returned something, so a failed request
            // leaves the previous links in place.
            if (users != null) {
                resolver.delete(DeviceUsersTable.CONTENT_URI, "device_id_fkey = ?", new String[]{cursor.getString(0)});
                AlulaResponse.handleAssociations(resolver, users);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Updates in the background, then calls the listener on the main thread.
     */
    public void updateAsync(final OnSyncCompleteListener listener) {
        // The listener is called from onPostExecute once update has returned, so listener must not
        // be null.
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
        // The device id is appended to the table URI to address a single row, and only that row's
        // flag column is read.
        final Cursor cursor = App.getInstance().getContentResolver().query(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), new String[]{flag}, null, null, null);
        if (cursor != null) {
            // Only the value 1 counts as enabled; a missing row, a null cursor or any other value
            // gives false.
            enabled = cursor.moveToFirst() && cursor.getInt(0) == 1;
            cursor.close();
        }
        return enabled;
    }

    public boolean showHomeAutomation(String deviceId) {
        return isEnabled(deviceId, "home_automation");
    }

    public boolean showScenes(String deviceId) {
        // Scenes follow the same home_automation flag as home automation.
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

    /** True when the account has a camera. */
    public boolean showCameras() {
        return count(DevicesTable.CONTENT_URI, "is_camera = ?", "1") > 0;
    }

    /** True when no camera records clips (record mode "none"), so only live view is offered. */
    public boolean isLiveViewOnly() {
        // Counts cameras that do record (record_mode null or anything other than "none"). With no
        // such camera, including an account with no cameras at all, this returns true.
        return count(CamerasTable.CONTENT_URI, "record_mode IS NULL OR record_mode != ?", "none") == 0;
    }

    private static int count(Uri uri, String selection, String arg) {
        try (Cursor cursor = App.getInstance().getContentResolver().query(uri, new String[]{"_id"}, selection,
                new String[]{arg}, null)) {
            // A null cursor counts as no matches.
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
