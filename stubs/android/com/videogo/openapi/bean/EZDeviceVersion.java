package com.videogo.openapi.bean;

/** Stand-in for the EZ SDK firmware version state (not served). */
public class EZDeviceVersion {

    private final int mIsNeedUpgrade;

    public EZDeviceVersion(int isNeedUpgrade) {
        mIsNeedUpgrade = isNeedUpgrade;
    }

    /** 1 when newer firmware is available. */
    public int getIsNeedUpgrade() {
        return mIsNeedUpgrade;
    }
}
