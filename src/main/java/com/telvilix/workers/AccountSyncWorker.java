/*
 * Runs a periodic account refresh every six hours whenever the device is online and the battery is
 * not low. It is scheduled only outside demo mode and only when the HTTP client's token can be
 * refreshed, and each run checks both conditions again. A run can refresh the dealer branding
 * image in the shared bitmap cache, then marks every device online, empties the device-user and
 * helix-user tables, rebuilds the summary notification channel, refreshes the feature set and
 * records the sync time. Any run that passes the checks reports success.
 */
package com.telvilix.workers;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.Features;
import com.telvilix.util.ImageUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.Persistence;
import com.telvilix.util.Token;

import java.util.concurrent.TimeUnit;

public class AccountSyncWorker extends Worker
{
    /**
     * Serves as the unique work name, so a later enqueueWork replaces the earlier schedule rather
     * than adding a second one.
     */
    public static String TAG = "AccountSyncWorker";

    public static void enqueueWork()
    {
        Token      token = SharedHttpClient.getInstance().getToken();

        if (!App.sDemoMode &&
            token.isRefreshable())
        {
            Constraints     constraints = new Constraints.Builder().setRequiresBatteryNotLow(true)
                                                                   .setRequiredNetworkType(NetworkType.CONNECTED)
                                                                   .build();
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AccountSyncWorker.class, 6, TimeUnit.HOURS)
                                                                 .setInitialDelay(6, TimeUnit.HOURS)
                                                                 .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                                                                 .setConstraints(constraints)
                                                                 .build();

            // REPLACE cancels the existing periodic work and enqueues this one, so each call
            // restarts the six-hour initial delay.
            WorkManager.getInstance(App.getInstance())
                       .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, request);
        }
    }

    public AccountSyncWorker(Context context,
                             WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        // Stays a failure when demo mode is on or the token can no longer be refreshed; in that
        // case nothing is changed.
        Result           result = Result.failure();
        Token            token = SharedHttpClient.getInstance().getToken();

        if (!App.sDemoMode &&
            token.isRefreshable())
        {
            Context        context = App.getInstance();
            ContentResolver contentResolver = context.getContentResolver();

            // A boolean resource decides whether this build fetches the account and its dealer
            // branding at all.
            if (context.getResources().getBoolean(R.bool.show_sub_dealer_image))
            {
                String      responseString = AlulaRequest.getSelf();

                AlulaResponse.handleSelf(responseString, null);
                // The dealer id is read only after handleSelf has been given the account response.
                responseString = AlulaRequest.getDealerBranding(AccountUser.getSelf().getDealerId());

                String          imageUrl = AlulaResponse.handleBranding(responseString);

                // Both an empty URL and the literal text "null" (any case) skip the image
                // download.
                if (!TextUtils.isEmpty(imageUrl) &&
                    !"null".equalsIgnoreCase(imageUrl))
                {
                    Bitmap      image;
                    String      fullUrl = imageUrl;

                    // Relative paths get the service's host prefixed; the cache key stays the
                    // unprefixed value.
                    if (!imageUrl.startsWith("http"))
                    {
                        fullUrl = AlulaRequest.getServer() + imageUrl;
                    }
                    image = ImageUtils.getImageFromUrl(fullUrl);

                    // A successful download replaces the cache entry under the unprefixed URL key;
                    // a failed download leaves any cached image in place.
                    if (image != null)
                    {
                        App.sBitmapLruCache.put(imageUrl, image);
                    }
                    else
                    {
                        image = App.sBitmapLruCache.get(imageUrl) == null ? null : App.sBitmapLruCache.get(imageUrl).getBitmap();
                    }
                }
            }

            ContentValues   values = new ContentValues();
            values.put("online", true);
            // A null selection sets online on every row of the devices table.
            contentResolver.update(DevicesTable.CONTENT_URI,
                                   values,
                                   null,
                                   null);

            // Null selections empty both user tables completely.
            contentResolver.delete(DeviceUsersTable.CONTENT_URI,
                                   null,
                                   null);

            contentResolver.delete(HelixUsersTable.CONTENT_URI,
                                   null,
                                   null);

            // All channels are deleted first, and only the summary channel is recreated here, with
            // default importance.
            NotificationUtils.deleteChannels();
            NotificationUtils.createChannel(null,
                                            context.getString(R.string.notif_channel_id_summary),
                                            context.getString(R.string.notif_channel_name_summary),
                                            NotificationManager.IMPORTANCE_DEFAULT);

            Features.getInstance().update();

            // Recorded only after every step above has run.
            Persistence.saveLastSyncTime(System.currentTimeMillis());

            result = Result.success();
        }

        return result;
    }
}
