/*
 * Kinds of banner that BannerFragment.newInstance maps to a fragment subclass.
 */
package com.telvilix.fragments.banners;

public enum BannerType {

    PREPAID_SERVICES,
    IMPERSONATION

}
