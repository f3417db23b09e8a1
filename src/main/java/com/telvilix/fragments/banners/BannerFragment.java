package com.telvilix.fragments.banners;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Medium-priority contextual BannerFragments
 *
 * @see #newInstance(String, BannerType)
 *
 * @see BannerManager
 */
public class BannerFragment extends Fragment {

    String mDeviceId;

    /**
     * Do not use constructor directly, call this method for correct sub-class instance.
     *
     * @param bannerType to determine which banner sub-class to instantiate
     */
    public static BannerFragment newInstance(String deviceId, BannerType bannerType) {
        final Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);

        final BannerFragment fragment;
        // A null bannerType throws NullPointerException here. Types without a subclass of their
        // own get the plain BannerFragment.
        switch (bannerType) {
            case PREPAID_SERVICES:
                fragment = new PrepaidServicesBannerFragment();
                break;
            case IMPERSONATION:
                fragment = new ImpersonationBannerFragment();
                break;
            default:
                fragment = new BannerFragment();
                break;
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        // A fragment built with the constructor has no arguments, so it fails here rather than
        // later on a missing device id.
        if (arguments == null) {
            throw new RuntimeException("missing bundle, use instance method");
        }

        mDeviceId = arguments.getString("EXTRA_DEVICE_ID");
    }

}
