package com.telvilix.fragments.banners;

import android.content.ContentResolver;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.ImpersonationTable;
import com.telvilix.fragments.impersonation.RequestStatus;
import com.telvilix.users.AccountUser;
import com.telvilix.util.HandledRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays banners in a carousel fashion.
 */
public class BannerManager {

    private String mDeviceId;
    private FragmentManager mFragMan;
    private int mFrameId;
    private ViewGroup mWrapper;

    /**
     * Each single call is synchronized, because the rotation runner and discardBanner both touch
     * the list.
     */
    private final List<BannerType> mBanners = Collections.synchronizedList(new ArrayList<>());
    private final HandledRunnable mRotateRunner = new HandledRunnable() {
        @Override
        public void run() {
            showBanners();
        }
    };

    /**
     * The holder class builds the singleton lazily on the first getInstance call, and class
     * initialization makes this thread-safe.
     */
    private static final class InstanceHolder {
        private static final BannerManager sInstance = new BannerManager();
    }

    public static BannerManager getInstance() {
        return InstanceHolder.sInstance;
    }

    private BannerManager() {
        // Hidden
    }

    /**
     * @param wrapper for setVisibility when there are banners or no more banners
     * @param fragMan for supporting fragment banner transactions
     */
    public void init(ViewGroup wrapper, FragmentManager fragMan) {
        init(null, wrapper, fragMan);
    }

    /**
     * @param deviceId safe to pass null
     */
    public void init(String deviceId, ViewGroup wrapper, FragmentManager fragMan) {
        init(deviceId, wrapper, fragMan, R.id.banner_frame);
    }

    /**
     * Not necessary to invoke, but used to change the layout R.id.
     */
    public void init(String deviceId, ViewGroup wrapper, FragmentManager fragMan, int frameId) {
        // Cancels any rotation left from an earlier init so it cannot run against the old views.
        destroy();

        // Important to set the wrapper, frame id, and fragment manager prior to determining the
        // banners
        mWrapper = wrapper;
        mDeviceId = deviceId;
        mFragMan = fragMan;
        mFrameId = frameId;

        // This only fills the list. The caller still has to call showBanners.
        determineBanners();
    }

    /**
     * Must follow init. After destroy the wrapper and fragment manager are null.
     */
    public void showBanners() {
        // Ensure that the wrapper is hidden if there are no banners
        if (mBanners.isEmpty()) {
            mWrapper.setVisibility(View.GONE);
            return;
        }

        // Load fragment according to banner type when the list is not empty
        final BannerType type = mBanners.get(0);
        final BannerFragment banner = BannerFragment.newInstance(mDeviceId, type);

        mFragMan.beginTransaction()
                .replace(mFrameId, banner, "banner")
                .commit();

        // Schedule rotation if there is more than one banner
        if (mBanners.size() > 1) {
            // Moves the last banner to the front, so [A, B, C] shows A, then C, then B.
            Collections.rotate(mBanners, 1);
            mRotateRunner.executeSingular(5000L);
        }

        // Show when there are banners to show
        mWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel control rotation and release FragmentManager and ViewGroup wrapper references.
     */
    public void destroy() {
        mRotateRunner.cancel();
        mFragMan = null;
        mWrapper = null;
    }

    /**
     * Removes expired impersonation rows and adds the impersonation banner if an open request
     * remains for the current user.
     */
    private void determineBanners() {
        // The list is rebuilt from scratch, so banners discarded earlier come back if their rows
        // still qualify.
        mBanners.clear();

        final ContentResolver contentResolver = App.getInstance().getContentResolver();
        final String nowMillis = String.valueOf(System.currentTimeMillis());
        // Expired rows are deleted first, so the count below sees only rows that have not expired.
        contentResolver.delete(ImpersonationTable.CONTENT_URI, "expires_at <= ?", new String[]{
                nowMillis
        });

        final AccountUser self = AccountUser.getSelf();
        // Users who can impersonate match on requester_id, all others on receiver_id.
        final String userType = self.canImpersonate() ? "requester_id" : "receiver_id";

        // Order by descending expiration time to isolate most relevant row
        try (Cursor cursor = contentResolver.query(ImpersonationTable.CONTENT_URI, null,
                userType.concat(" = ? AND request_status < ?"),
                new String[]{
                        self.getApiUserId(),
                        String.valueOf(RequestStatus.EXPIRED.getValue())
                },
                "expires_at DESC LIMIT 1"))
        {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    mBanners.add(BannerType.IMPERSONATION);
                }

                cursor.close();
            }
        }
    }

    /**
     * Discards a banner from showing in the rotation view according to type.
     */
    public void discardBanner(BannerType bannerType) {
        // Do not remove if there is nothing to remove
        if (mBanners.isEmpty()) return;
        mBanners.remove(bannerType);
    }

    public List<BannerType> getBanners() {
        // Returns the live list, not a copy, so a caller's changes alter the rotation.
        return mBanners;
    }

    public void refreshBanners() {
        determineBanners();
    }

}
