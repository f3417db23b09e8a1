package com.videogo.openapi.bean;

/** Stand-in for the EZ SDK video quality (not served). */
public class EZVideoQualityInfo {

    private final int mVideoLevel;

    public EZVideoQualityInfo(int videoLevel) {
        mVideoLevel = videoLevel;
    }

    public int getVideoLevel() {
        return mVideoLevel;
    }
}
