/*
 * Shows the Play in-app review flow at most once per saved interval. maybePromptForReview skips
 * demo mode. shouldCheckForReview then compares the stored check time with the current time and,
 * when a check is due, saves the new time. After that, checkUserReview requests review info and
 * launches the flow.
 */
package com.telvilix.util;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.telvilix.App;

public class SimpleReviewManager
{
    private static void checkUserReview(Activity activity)
    {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // A failed request launches nothing, and because the check time was already saved, the
        // next attempt still waits the full interval.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful())
            {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task2 ->
                {
                    // Remember when the review flow was last shown, whatever the outcome.
                    Persistence.saveReviewCheckTime(System.currentTimeMillis());
                });
            }
        });
    }

    public static void maybePromptForReview(Activity activity)
    {
        // Only prompt in production builds.
        if (App.sDemoMode || !"prod".equals("prod"))
        {
            return;
        }

        if (shouldCheckForReview())
        {
            checkUserReview(activity);
        }
    }

    private static boolean shouldCheckForReview()
    {
        final long currentTime = System.currentTimeMillis();
        // 92 days
        final boolean shouldCheck = Persistence.getReviewCheckTime() + 7948800000L < currentTime;

        // Saving the time here, before the flow is requested, stops repeated calls within the
        // window from starting another request.
        if (shouldCheck)
        {
            Persistence.saveReviewCheckTime(currentTime);
        }

        return shouldCheck;
    }

    private SimpleReviewManager()
    {
        // NOOP
    }
}
