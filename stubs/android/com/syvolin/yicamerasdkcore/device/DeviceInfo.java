/*
 * YiCameraSdk.getDeviceList fills UID from each entry of the device reply.
 */
package com.syvolin.yicamerasdkcore.device;

/** Stand-in for the Yi camera SDK device (not served). */
public class DeviceInfo {

    public String UID;
}
