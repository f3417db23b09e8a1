/*
 * Polls camera online state in a loop while the app is in the foreground. enqueueWork schedules
 * one unique run, three minutes out, but only when the cameras feature is on. doWork reads the
 * device ids of the devices rows matching its filter, finds each camera's serial number, asks the
 * EZVIZ SDK for the device status and writes an online flag. It then notifies observers and
 * schedules the next enqueueWork. A run while the app is in the background fails before any of
 * this and schedules nothing, so the loop stays stopped until enqueueWork is called again.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.util.Features;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.concurrent.TimeUnit;

public class CameraStatusWorker extends Worker
{
    public static final String   TAG = "CameraStatusWorker";

    /**
     * Checks the feature flag on every call, so turning cameras off ends the polling loop at the
     * next reschedule.
     */
    public static void enqueueWork()
    {
        if (!Features.getInstance().showCameras())
        {
            return;
        }

        Constraints      constraints = new Constraints.Builder().setRequiresBatteryNotLow(true)
                                                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                                                .build();
        // The first check waits 180 seconds; with ExistingWorkPolicy.REPLACE below, a newer call
        // cancels a pending run and starts the wait again.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CameraStatusWorker.class)
                                                           .setInitialDelay(180, TimeUnit.SECONDS)
                                                           .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                                                           .setConstraints(constraints)
                                                           .build();

        WorkManager.getInstance(App.getInstance())
                   .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public CameraStatusWorker(@NonNull Context context,
                              @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        // Returns before reaching reschedulePull, so a background run leaves no further runs
        // scheduled.
        if (!App.sInForeground.get())
        {
            return Result.failure();
        }

        // The SDK is set up before any getDeviceInfo call in the loop below.
        App.initEzViz();

        ContentResolver        contentResolver = App.getInstance().getContentResolver();
        Cursor                 cursor = contentResolver.query(DevicesTable.CONTENT_URI,
                                                              new String[]{ "device_id" },
                                                              "suspended = 0 AND program_id = 4096",
                                                              null,
                                                              null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    String         cameraId = cursor.getString(cursor.getColumnIndex("device_id"));

                    if (!TextUtils.isEmpty(cameraId))
                    {
                        // Looks up the camera row by appending the device id to the cameras URI,
                        // and takes only the first row.
                        Cursor     cameraCursor = contentResolver.query(Uri.withAppendedPath(CamerasTable.CONTENT_URI, cameraId),
                                                                        new String[]{ "serial_number" },
                                                                        null,
                                                                        null,
                                                                        null);

                        if (cameraCursor != null)
                        {
                            if (cameraCursor.moveToFirst())
                            {
                                String   serialNumber = cameraCursor.getString(cameraCursor.getColumnIndex("serial_number"));

                                if (!TextUtils.isEmpty(serialNumber))
                                {
                                    try
                                    {
                                        // A blocking SDK call for each camera; an exception for
                                        // one camera is printed and the loop carries on with the
                                        // next one.
                                        EZDeviceInfo info = EZGlobalSDK.getInstance().getDeviceInfo(serialNumber);
                                        ContentValues values = new ContentValues();
                                        // Status 1 means the camera is online
                                        values.put("online",
                                                   (info != null && info.getStatus() == 1));
                                        // This update addresses the row by serial number, while
                                        // the query above used the device id.
                                        contentResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, serialNumber),
                                                               values,
                                                               null,
                                                               null);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The inner cursor is closed on every pass, whether or not a row or
                            // serial number was found.
                            cameraCursor.close();
                        }
                    }
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Observers of the whole camera table get one notification after every status has been
        // written.
        contentResolver.notifyChange(CamerasTable.CONTENT_URI, null);
        reschedulePull();

        return Result.success();
    }

    private void reschedulePull()
    {
        // The next enqueue runs on the app's executor five seconds later. By then doWork has
        // returned, so REPLACE on the same work name does not cancel the run still in progress. A
        // full cycle therefore takes about 185 seconds plus the time the run itself takes.
        App.sScheduledExecutor.schedule(() -> enqueueWork(),
                                        5, TimeUnit.SECONDS);
    }
}
