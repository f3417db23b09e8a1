/*
 * Shows a countdown to the end of the current user's newest open impersonation request and retires
 * that request when the time runs out. On every resume a cursor loader queries the impersonation
 * table, matching requester_id when the user can impersonate and receiver_id otherwise. The newest
 * row's expires_at feeds a self-rescheduling runner that redraws mm:ss about once a second. At
 * zero the runner marks the user's rows expired. Both the expiry path and the dismiss button take
 * the banner out of BannerManager's rotation.
 */
package com.telvilix.fragments.banners;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.ImpersonationTable;
import com.telvilix.fragments.impersonation.AccessMode;
import com.telvilix.fragments.impersonation.RequestStatus;
import com.telvilix.users.AccountUser;
import com.telvilix.util.HandledRunnable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the remaining time of the current user's impersonation session.
 */
public class ImpersonationBannerFragment extends BannerFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ImpersonationTable
{

    public static final long PENDING_TTL = 900000L;
    public static final long ACTIVE_TTL = 3600000L;

    /**
     * Only minutes and seconds are printed, so a span of an hour or more wraps: 3,725,000 ms (1 h
     * 2 min 5 s) shows as 02:05.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("mm:ss",
            Locale.getDefault(Locale.Category.FORMAT));

    static {
        // A duration is formatted, so the local zone offset must not shift the minutes
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private TextView mBannerText;
    private TextView mBannerTimer;
    private View mBannerDismiss;

    /**
     * Epoch milliseconds from the loaded row; the runner is only started after onLoadFinished sets
     * it.
     */
    private long mExpiresAt;
    /**
     * Captured once, when the fragment is constructed.
     */
    private final AccountUser mUser = AccountUser.getSelf();
    private final HandledRunnable mRemainingRunner = new HandledRunnable() {
        @Override
        public void run() {
            final long millisLeft = mExpiresAt - System.currentTimeMillis();
            if (millisLeft <= 0L) {
                // Mark the session expired and let the banner manager drop this banner
                mBannerTimer.setText("00:00");

                final String userType = mUser.canImpersonate() ? "requester_id" : "receiver_id";

                final ContentValues values = new ContentValues();
                values.put("request_status", RequestStatus.EXPIRED.getValue());
                // Matches every row of this user in the chosen column, not just the loaded one.
                requireContext().getContentResolver().update(CONTENT_URI, values, userType.concat(" = ?"), new String[]{
                        mUser.getApiUserId()
                });

                // Discarding then showing redraws from what remains and hides the wrapper when the
                // list is empty. The refresh re-queries, and rows now at EXPIRED status fail its
                // request_status check, so this banner is not added back.
                BannerManager.getInstance().discardBanner(BannerType.IMPERSONATION);
                BannerManager.getInstance().showBanners();
                BannerManager.getInstance().refreshBanners();
                // Returning here ends the chain, since no further run is scheduled.
                return;
            }

            // Update time as minutes and seconds
            final Date remaining = new Date(millisLeft);
            // A UTC date built from the remaining millis reads as that span, e.g. 125,400 ms gives
            // 02:05.
            mBannerTimer.setText(FORMAT.format(remaining));

            // Schedule the next update a little over a second out
            final long millis = (millisLeft % 1000L) / 2L;
            // With 125,400 ms left the next run is 1,200 ms away. The sub-second remainder then
            // halves each tick (400, 200, 100), so redraws settle just after each second boundary.
            executeDelayed(1000L + millis);
        }
    };

    @Override
    public void onClick(View v) {
        // Only the rotation changes, not the table, so a later refresh adds the banner back while
        // the request is still open.
        if (v.getId() == R.id.banner_dismiss) {
            BannerManager.getInstance().discardBanner(BannerType.IMPERSONATION);
            BannerManager.getInstance().showBanners();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Most recent unexpired session of the current user
        final String userType = mUser.canImpersonate() ? "requester_id" : "receiver_id";
        // Taken when the loader is built, which happens on each resume through restartLoader.
        final String nowMillis = String.valueOf(System.currentTimeMillis());

        return new CursorLoader(requireContext(), CONTENT_URI, null,
                // SQL WHERE clause
                userType.concat(" = ? AND request_status < ? AND expires_at > ?"),
                // User ID for 'receiver' or 'requester' as appropriate
                new String[]{
                    mUser.getApiUserId(),
                    String.valueOf(RequestStatus.EXPIRED.getValue()),
                    nowMillis
                },
                "expires_at DESC LIMIT 1"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With no cursor the timer is never started.
        if (cursor == null) return;

        if (cursor.moveToFirst()) {
            AccessMode.getFromValue(cursor.getInt(cursor.getColumnIndexOrThrow("access_mode")));
            RequestStatus.getFromValue(cursor.getInt(cursor.getColumnIndexOrThrow("request_status")));

            // Update expiration timer
            mExpiresAt = cursor.getLong(cursor.getColumnIndexOrThrow("expires_at"));
            // The first redraw comes half a second after loading; each run then schedules its own
            // successor.
            mRemainingRunner.executeSingular(500L);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_impersonation_banner, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stops the runner from writing to mBannerTimer after the view is gone.
        mRemainingRunner.cancel();
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting rather than initialising reruns the query with a fresh time, so status
        // changes made while paused are picked up.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBannerText = (TextView) view.findViewById(R.id.banner_text);
        mBannerTimer = (TextView) view.findViewById(R.id.banner_timer);
        mBannerDismiss = view.findViewById(R.id.banner_dismiss);

        mBannerDismiss.setOnClickListener(this);
    }

}
