package com.telvilix.fragments.banners;

/**
 * The banner of BannerType.PREPAID_SERVICES. BannerManager does not add that type yet, so it has
 * no view of its own.
 */
public class PrepaidServicesBannerFragment extends BannerFragment {
}
