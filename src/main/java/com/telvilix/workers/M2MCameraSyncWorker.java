/*
 * Background job that first fetches the camera list for each device in program 42 that is not
 * suspended, then requests each linked camera's events for the current local day, handing every
 * response to M2MResponse handlers. The device pass runs before the camera query, which picks
 * cameras by the same device filter. Scheduling keeps one pending run, which waits for a network
 * connection and a battery that is not low.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.M2MRequest;
import com.telvilix.network.remote.handlers.M2MResponse;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class M2MCameraSyncWorker extends Worker {

    public static String TAG = "M2MCameraSyncWorker";

    public M2MCameraSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueWork() {
        if ("prod".equals("sandbox")) return;

        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(M2MCameraSyncWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();

        // Unique name TAG with REPLACE means enqueueing while a run is pending cancels that run
        // and schedules this request instead.
        WorkManager.getInstance(App.getInstance()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        // Demo mode ends the run as a failure before any query, so no request is sent.
        if (App.sDemoMode) return ListenableWorker.Result.failure();

        Cursor cursor;
        ContentResolver contentResolver = App.getInstance().getContentResolver();

        cursor = contentResolver.query(DevicesTable.CONTENT_URI,
                new String[]{"imei", "device_id", "timezone"},
                "suspended = 0 AND imei IS NOT NULL AND program_id = 42",
                null,
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String imei = cursor.getString(cursor.getColumnIndexOrThrow("imei"));
                    String device_id = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
                    String timezone = cursor.getString(cursor.getColumnIndexOrThrow("timezone"));
                    // Rows missing either an IMEI or a device id are skipped; an empty or null
                    // timezone is still passed on.
                    if (!TextUtils.isEmpty(imei) && !TextUtils.isEmpty(device_id)) {
                        M2MResponse.handleCamerasForDevice(M2MRequest.getCamerasForDevice(imei),
                                imei, device_id, timezone);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        cursor = contentResolver.query(CamerasTable.CONTENT_URI,
                new String[]{"device_id_fkey", "serial_number", "timezone_id", "name"},
                "device_id_fkey IN (SELECT DISTINCT device_id FROM devices WHERE suspended = 0 AND program_id = 42)",
                null,
                "sort_order, name"
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
                    String serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
                    String timezone = cursor.getString(cursor.getColumnIndexOrThrow("timezone_id"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                    Log.d(TAG, name);

                    // End of the current day in the camera's time zone
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
                    // Clearing hour through millisecond gives the start of today in the camera's
                    // zone; an unknown zone id makes TimeZone fall back to GMT.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; for example, 00:00 today in
                    // the camera's zone plus this gives 00:00 tomorrow.
                    long time = calendar.getTimeInMillis() + 86400000;

                    Calendar to = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    to.setTimeInMillis(time);
                    time = to.getTimeInMillis();

                    // The request is built with the end instant and 100, while the handler gets
                    // time minus one day, the start of today, so it receives both ends of the day.
                    M2MResponse.handleCameraEvents(M2MRequest.getCameraEvents(serialNumber, time, 100),
                            serialNumber, deviceId, time - 86400000);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Success is returned whenever both passes complete; the results of individual requests do
        // not change it.
        return ListenableWorker.Result.success();
    }
}
