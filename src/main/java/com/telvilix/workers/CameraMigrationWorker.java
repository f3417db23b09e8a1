/*
 * Migrates one camera to the "alula" account: the camera id and an attempt count come from the
 * work input data, and CameraRequest.swapAccounts performs the account swap. On success it marks
 * the camera's account and online state in the cameras table, clears the suspended flag on its
 * devices row, and loads today's video clips into storage through CameraResponse.handleClips. When
 * the swap fails and fewer than three attempts have been counted, it calls enqueueWork with the
 * next attempt number. The result is success in every case, so WorkManager never retries the work
 * itself.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;

import java.util.Calendar;
import java.util.Date;

public class CameraMigrationWorker extends Worker
{
    public static final String  TAG = "CameraMigrationWorker";

    /**
     * Kept so doWork can read the camera id and attempt number from the input data.
     */
    private final WorkerParameters mParams;

    public static void enqueueWork(String cameraId)
    {
        // Public callers always start the count at the first attempt.
        enqueueWork(cameraId, 1);
    }

    private static void enqueueWork(String cameraId,
                                    int attempt)
    {
        // Scheduling of further attempts is disabled
        TextUtils.isEmpty(cameraId);
    }

    public CameraMigrationWorker(Context context,
                                 WorkerParameters params)
    {
        super(context, params);
        mParams = params;
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Result             result = Result.success();
        Data               data = mParams.getInputData();
        // The camera id is read from the "deviceId" key; an empty or missing value ends the work
        // at once.
        String             cameraId = data.getString("deviceId");

        if (TextUtils.isEmpty(cameraId))
        {
            return result;
        }

        // Defaults to 1 when the input carries no attempt number.
        int                attempt = data.getInt("attempt", 1);

        if (CameraRequest.swapAccounts(cameraId,
                                       "alula"))
        {
            ContentValues          values = new ContentValues();
            values.put("accountId",
                       "alula");
            values.put("online",
                       true);

            ContentResolver  contentResolver = App.getInstance().getContentResolver();
            // The camera row is addressed by appending the camera id to the cameras URI, with no
            // extra selection.
            contentResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI,
                                                        cameraId),
                                   values,
                                   null,
                                   null);

            // Cleared so that the accountId value is not carried over into the devices table
            // update.
            values.clear();
            values.put("suspended",
                       false);
            values.put("online",
                       true);

            contentResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI,
                                                        cameraId),
                                   values,
                                   null,
                                   null);

            Calendar     calendar = Calendar.getInstance();
            // Keeps today's date and sets the time to 00:00:00; the milliseconds field is not
            // reset, so start falls within the first second of the day.
            calendar.set(calendar.get(Calendar.YEAR),
                         calendar.get(Calendar.MONTH),
                         calendar.get(Calendar.DATE),
                         0,
                         0,
                         0);
            long         start = calendar.getTimeInMillis();

            // A null end date is passed, so the request covers the time from midnight onward.
            String       responseString = CameraRequest.getVideoClips(cameraId,
                                                                      new Date(start),
                                                                      null);

            CameraResponse.handleClips(contentResolver,
                                       cameraId,
                                       responseString);
        }
        else if (attempt < 3)
        {
            enqueueWork(cameraId, attempt + 1);
        }

        return result;
    }
}
