/*
 * The volatile field publishes each replaced list to other threads; readers get that list itself,
 * not a copy.
 */
package com.syvolin.yicamerasdkcore;

import com.syvolin.yicamerasdkcore.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Yi camera SDK's device list (not served), filled by YiCameraSdk.getDeviceList(). */
public class DevicesManager {

    private static volatile List<DeviceInfo> sDevices = new ArrayList<>();

    public static List<DeviceInfo> getDeviceList() {
        return sDevices;
    }

    static void setDeviceList(List<DeviceInfo> devices) {
        sDevices = devices;
    }
}
