package com.videogo.openapi.bean;

import java.util.ArrayList;

/** Stand-in for the EZ SDK camera channel (not served). */
public class EZCameraInfo {

    private final ArrayList<EZVideoQualityInfo> mVideoQualityInfos;

    public EZCameraInfo(ArrayList<EZVideoQualityInfo> videoQualityInfos) {
        mVideoQualityInfos = videoQualityInfos;
    }

    public ArrayList<EZVideoQualityInfo> getVideoQualityInfos() {
        return mVideoQualityInfos;
    }
}
