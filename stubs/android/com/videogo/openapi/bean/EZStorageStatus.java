package com.videogo.openapi.bean;

/** Stand-in for the EZ SDK storage (SD card) status (not served). */
public class EZStorageStatus {

    private final int mStatus;

    public EZStorageStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
