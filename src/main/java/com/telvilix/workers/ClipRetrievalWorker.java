/*
 * Fetches one video clip's details from the camera service and stores them as a row in the video
 * clips table. enqueueWork queues a run per clip id, and doWork requests the clip, requires a data
 * object with a URL and a thumbnail, and then either updates the existing row or inserts a new
 * one. Afterwards it deletes that device's clip rows whose end_time is 0 and notifies observers of
 * the device's clip list. An empty response, a missing URL or thumbnail, or any parse error asks
 * WorkManager to retry. A run while the app is in the background fails and is not retried.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.commands.CameraRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ClipRetrievalWorker extends Worker
{
    public static final String  TAG = "ClipRetrievalWorker";

    private final WorkerParameters mParams;

    public static void enqueueWork(String clipId)
    {
        // Null or empty ids are ignored, so doWork can assume a clip id is present.
        if (!TextUtils.isEmpty(clipId))
        {
            Data                                                       data = new Data.Builder()
                                                                                       .putString("clipId",
                                                                                                  clipId)
                                                                                       .build();
            Constraints                                                constraints = new Constraints.Builder()
                                                                                                    .setRequiresBatteryNotLow(true)
                                                                                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                                                                                    .build();
            OneTimeWorkRequest                                         request = new OneTimeWorkRequest.Builder(ClipRetrievalWorker.class)
                                                                                                            .setInputData(data)
                                                                                                            .setConstraints(constraints)
                                                                                                            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                                                                                                            .setInitialDelay(15, TimeUnit.SECONDS)
                                                                                                            .build();

            // The clip id serves as the unique work name: different clips are fetched
            // independently, while enqueuing the same clip again replaces its pending request.
            WorkManager.getInstance(App.getInstance())
                       .enqueueUniqueWork(clipId,
                                          ExistingWorkPolicy.REPLACE,
                                          request);
        }
    }

    public ClipRetrievalWorker(Context context,
                                 WorkerParameters params)
    {
        super(context, params);
        mParams = params;
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Result        result = Result.failure();

        if (!App.sInForeground.get())
        {
            // A failure here is final, so the clip is fetched only if enqueueWork is called for it
            // again.
            return result;
        }

        Data          inputData = mParams.getInputData();
        String        clipId = inputData.getString("clipId");
        String        responseString = CameraRequest.getVideoClip(clipId);

        if (TextUtils.isEmpty(responseString))
        {
            return Result.retry();
        }

        try
        {
            // A missing "data" object makes optJSONObject return null, and the next line then
            // throws a NullPointerException, which the catch below turns into a retry.
            JSONObject dataObject = (new JSONObject(responseString)).optJSONObject("data");
            String     url = dataObject.optString("url");

            // The clip is stored only when its URL is present and does not start with "undefined";
            // otherwise the work is retried.
            if (!TextUtils.isEmpty(url) &&
                !url.startsWith("undefined"))
            {
                String  thumb = dataObject.optString("thumb");
                if (!TextUtils.isEmpty(thumb))
                {
                    JSONObject   device = dataObject.optJSONObject("device");
                    JSONObject   event = dataObject.optJSONObject("event");
                    // A missing "device" or "event" object also throws, and that leads to a retry
                    // too.
                    String       deviceId = device.optString("id");

                    ContentValues values = new ContentValues();
                    values.put("device_id_fkey",
                               deviceId);
                    values.put("start_time",
                               dataObject.optLong("startTime"));
                    values.put("end_time",
                               dataObject.optLong("endTime"));
                    values.put("event_type",
                               event.optString("type"));
                    // Seconds are rounded to a whole number: 12.6 is stored as 13. A missing
                    // length gives NaN, which Math.round turns into 0.
                    values.put("length",
                               Math.round(dataObject.optDouble("length")));
                    values.put("size",
                               dataObject.optLong("size"));
                    values.put("url",
                               url);
                    values.put("gif",
                               dataObject.optString("gif"));
                    values.put("thumb",
                               thumb);
                    values.put("mediumUrl",
                               dataObject.optString("mediumUrl"));
                    values.put("resolution",
                               dataObject.optString("resolution"));

                    ContentResolver contentResolver = App.getInstance().getContentResolver();
                    int             count =  contentResolver.update(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, "no_notice"),
                                                                    values,
                                                                    "_id = ?",
                                                                    new String[]{ clipId });

                    if (count == 0)
                    {
                        values.put("_id", clipId);
                        contentResolver.insert(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, "no_notice"),
                                               values);
                    }

                    // Deletes the device's rows with end_time 0. A clip whose endTime was missing
                    // gets 0 from optLong and would match this filter as well.
                    contentResolver.delete(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, deviceId),
                                           "end_time = 0",
                                           null);

                    contentResolver.notifyChange(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, deviceId), null);

                    result = Result.success();
                }
                else
                {
                    result = Result.retry();
                }
            }
            else
            {
                result = Result.retry();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = Result.retry();
        }

        return result;
    }
}
