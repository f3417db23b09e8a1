/*
 * Keeps an in-memory set of device ids that have new push alerts, saves it to and loads it from a
 * cache file, and answers whether one device or any listed camera has an alert. Adding, removing,
 * checking, counting and clearing all go through the shared lock. Until readLatestInfoSet runs,
 * the set starts empty.
 */
package com.syvolin.base.manager;

import android.content.Context;
import android.text.TextUtils;

import com.syvolin.base.bean.AlertInfo;
import com.syvolin.log.AntsLog;
import com.syvolin.yicamerasdkcore.DevicesManager;
import com.syvolin.yicamerasdkcore.device.DeviceInfo;
import com.syvolin.yicamerasdkcore.util.FileUtils;

import java.util.HashSet;
import java.util.List;

/**
 * 管理文件缓存是否有新的Push警报
 */

public class AlertMessageStateManager {

    public static final String TAG = "AlertMessageStateManager";

    public static String PushedDeviceId = "";
    private static final Object lock = new Object();
    /**
     * Holds ids with the "yunyi." prefix removed, so lookups by a plain device UID match.
     */
    private static HashSet<String> alertInfoUidSet = new HashSet<>();

    public static void updateLatestInfoSet(List<AlertInfo> infoList) {
        if (infoList == null || infoList.size() == 0) return;
        synchronized (lock) {
            for (AlertInfo info : infoList) {
                // For example, "yunyi.A1" is stored as "A1", and "A1" is stored as it is; adding
                // the same id twice leaves one entry.
                if (info.mDid.startsWith("yunyi.")) { //依赖云相关
                    alertInfoUidSet.add(info.mDid.substring("yunyi.".length()));
                } else {
                    alertInfoUidSet.add(info.mDid);
                }
            }
            showLatestInfoSet();
        }
    }


    public static void removeLatestInfo(final String uid) {
        if (TextUtils.isEmpty(uid)) return;
        synchronized (lock) {
            alertInfoUidSet.remove(uid);
        }
    }

    public static void showLatestInfoSet() {
    }


    public static void readLatestInfoSet(Context context) {
        // Replaces the set object itself rather than its contents; when the cache call returns
        // null, the check below puts in an empty set so later calls never see null.
        alertInfoUidSet = (HashSet<String>) FileUtils.getCachedSerializableInfo(context, "-latest.bat");
        if (alertInfoUidSet == null) {
            alertInfoUidSet = new HashSet<>();
        }
    }

    public static void saveLatestInfoSet(Context context) {
        FileUtils.cacheJavaSerializableInfo(context, "-latest.bat", alertInfoUidSet);
    }

    public static boolean contains(final String uid) {
        if (TextUtils.isEmpty(uid)) return false;
        synchronized (lock) {
            return alertInfoUidSet.contains(uid);
        }
    }

    public static int getLatestInfoSize() {
        synchronized (lock) {
            int size = alertInfoUidSet.size();
            AntsLog.d(TAG, " LatestInfoSize size: " + alertInfoUidSet.size());
            return size;
        }
    }

    public static boolean hasCameraAlert() {
        List<DeviceInfo> deviceInfoList = DevicesManager.getDeviceList();
        // The lock is taken once per device, so the set can change between checks; the loop
        // returns on the first device whose UID is in the set.
        for (DeviceInfo info : deviceInfoList) {
            synchronized (lock) {
                if (alertInfoUidSet.contains(info.UID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void clearLatestInfoSet() {
        synchronized (lock) {
            alertInfoUidSet.clear();
        }
    }

}
