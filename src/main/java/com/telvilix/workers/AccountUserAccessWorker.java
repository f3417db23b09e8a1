/*
 * Background job that, for one user id, calls AlulaRequest.grantUserAccess for every non-suspended
 * device and records each returned id in the local device-users table. Devices where the user
 * already has access are skipped, so a retried run handles only those still missing.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.DeviceUser;

import java.util.concurrent.TimeUnit;

/**
 * Gives a new account user access to every system of the account (the "assign automatically"
 * choice when adding a user). Systems it already has are skipped; a failed grant retries the rest.
 */
public class AccountUserAccessWorker extends Worker {

    public static final String TAG = "AccountUserAccessWorker";
    private static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    public static void enqueueWork(String userId) {
        // A retried run waits longer each time, growing by 10 seconds per attempt.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AccountUserAccessWorker.class)
                .setInputData(new Data.Builder().putString(EXTRA_USER_ID, userId).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();
        // Each call enqueues a separate request; two calls for one user can run side by side.
        WorkManager.getInstance(App.getInstance()).enqueue(request);
    }

    public AccountUserAccessWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String userId = getInputData().getString(EXTRA_USER_ID);
        ContentResolver resolver = App.getInstance().getContentResolver();
        // Only device_id is read, from devices not marked suspended.
        Cursor cursor = resolver.query(DevicesTable.CONTENT_URI, new String[]{"device_id"}, "suspended = 0", null, null);
        boolean granted = true;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String deviceId = cursor.getString(0);
                // Makes reruns skip systems granted earlier, including ones granted before a
                // retry.
                if (DeviceUser.getDeviceUser(deviceId, userId).hasAccess()) {
                    continue;
                }
                String apiId = AlulaRequest.grantUserAccess(deviceId, userId);
                // An empty or null id counts as failure; the loop still tries the other devices.
                if (TextUtils.isEmpty(apiId)) {
                    granted = false;
                    continue;
                }
                ContentValues values = new ContentValues();
                // The returned id becomes the local row's key, tying it to the grant.
                values.put("_id", apiId);
                values.put("device_id_fkey", deviceId);
                values.put("user_id_fkey", userId);
                resolver.insert(DeviceUsersTable.CONTENT_URI, values);
            }
            cursor.close();
        }
        // One failed device retries the whole job; a null cursor means nothing was done, yet the
        // job still succeeds.
        return granted ? Result.success() : Result.retry();
    }
}
