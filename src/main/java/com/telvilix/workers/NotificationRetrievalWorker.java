/*
 * Schedules and runs a one-off background pull of the user's per-device notification settings.
 * enqueueWork builds a WorkManager request that waits for a network connection and registers it
 * under the unique name TAG. WorkManager later constructs the worker and calls doWork, which
 * fetches the settings through AlulaRequest and passes the raw response to AlulaResponse, or asks
 * for a retry when nothing came back.
 */
package com.telvilix.workers;

import android.content.Context;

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
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;

import java.util.concurrent.TimeUnit;

/**
 * Pulls the user's notification settings of every device, e.g. those the service made for a
 * newly added camera, into the notifications table.
 */
public class NotificationRetrievalWorker extends Worker
{
    public static final String  TAG = "NotificationRetrievalWorker";

    /**
     * REPLACE under one unique name keeps a single pending pull.
     */
    public static void enqueueWork()
    {
        // Until a network is connected the request stays queued, so doWork does not run offline.
        Constraints      constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                                                                .build();
        // With LINEAR backoff each retry waits 10 s times the attempt count: 10 s after the first
        // retry, 20 s after the second, 30 s after the third.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationRetrievalWorker.class)
                                                           .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                                                           .setConstraints(constraints)
                                                           .build();

        // REPLACE also cancels a pull already running under the name, and the new request starts
        // its backoff again from the first step.
        WorkManager.getInstance(App.getInstance())
                   .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public NotificationRetrievalWorker(@NonNull Context context,
                                       @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        String           responseString = AlulaRequest.getUserDeviceNotifications();

        // A failed pull is retried with the backoff above.
        if (responseString == null)
        {
            return Result.retry();
        }

        AlulaResponse.handleDeviceNotifications(responseString);

        return Result.success();
    }
}
