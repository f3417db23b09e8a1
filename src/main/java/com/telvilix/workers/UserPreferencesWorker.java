/*
 * Pulls the signed-in user's account preferences and saves them through Persistence, then
 * broadcasts ACTION_PREFERENCES_UPDATED inside the app. Every key has its inherited flag saved,
 * and four known keys also have their value saved. After a successful run it schedules the next
 * pull, so the sync repeats about every 125 seconds for as long as runs succeed. A run while the
 * app is in the background, an empty response and a malformed response all ask WorkManager to
 * retry, so only a successful run continues the loop.
 */
package com.telvilix.workers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import com.telvilix.users.AccountUser;
import com.telvilix.util.Persistence;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferencesWorker extends Worker
{
    public static final String  TAG = "UserPreferencesWorker";

    /**
     * The delay is given in seconds. The fixed work name with ExistingWorkPolicy.REPLACE keeps at
     * most one pending pull, and each call cancels the earlier one.
     */
    private static void enqueueWork(int initialDelay)
    {
        Constraints      constraints = new Constraints.Builder().setRequiresBatteryNotLow(true)
                                                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                                                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UserPreferencesWorker.class)
                                                           .setInitialDelay(initialDelay, TimeUnit.SECONDS)
                                                           .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                                                           .setConstraints(constraints)
                                                           .build();

        WorkManager.getInstance(App.getInstance())
                   .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public static void enqueueWork()
    {
        // External callers get a short five-second first delay; later pulls in the loop wait 120
        // seconds.
        enqueueWork(5);
    }

    public UserPreferencesWorker(@NonNull Context context,
                                 @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        if (!App.sInForeground.get())
        {
            // Unlike the camera workers, a background run is retried, with a wait that grows by 10
            // seconds each time, so the chain survives until the app returns to the foreground.
            return Result.retry();
        }

        String        responseString = AlulaRequest.getAccountPreferences(AccountUser.getSelf().getApiUserId());

        if (TextUtils.isEmpty(responseString))
        {
            return Result.retry();
        }

        try
        {
            // A missing "data" or "attributes" object throws and leads to a retry; only the
            // innermost "data" object may be absent, and then the run is retried as well.
            JSONObject   preferences = (new JSONObject(responseString)).getJSONObject("data")
                                                                       .getJSONObject("attributes")
                                                                       .optJSONObject("data");
            if (preferences == null)
            {
                return Result.retry();
            }

            Iterator<String> iterator = preferences.keys();

            while (iterator.hasNext())
            {
                String           key = iterator.next();
                // Each entry must be an object with a boolean "inherited" field. A malformed entry
                // throws partway through, and keys handled before it stay saved.
                JSONObject       pref = preferences.getJSONObject(key);

                Persistence.setInherited(key, pref.getBoolean("inherited"));

                // Unknown keys get only their inherited flag saved. background_duration must be an
                // integer, and the other three known keys must be booleans.
                switch (key)
                {
                    case "validate_on_disarm":
                    {
                        Persistence.saveValidateOnDisarm(pref.getBoolean("value"));
                        break;
                    }

                    case "validate_on_resume":
                    {
                        Persistence.saveValidateOnResume(pref.getBoolean("value"));
                        break;
                    }

                    case "background_duration":
                    {
                        Persistence.saveBackgroundDuration(pref.getInt("value"));
                        break;
                    }

                    case "use_celsius":
                    {
                        Persistence.saveUseCelsius(pref.getBoolean("value"));
                        break;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return Result.retry();
        }

        // Sent only once every key has been processed without error.
        LocalBroadcastManager.getInstance(App.getInstance())
                             .sendBroadcast(new Intent("ACTION_PREFERENCES_UPDATED"));

        reschedulePull();

        return Result.success();
    }

    private void reschedulePull()
    {
        // Five seconds gives doWork time to return before REPLACE would cancel this run; the next
        // pull then waits another 120 seconds.
        App.sScheduledExecutor.schedule(() -> enqueueWork(120),
                                        5, TimeUnit.SECONDS);
    }
}
