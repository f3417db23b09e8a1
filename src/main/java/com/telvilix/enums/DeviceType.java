/*
 * Classifies a unit into a fixed set of device types and answers family and capability questions
 * about a type. determineDeviceType(String) reads program_id and auto_cfg for one unit from the
 * devices content provider and passes them to the numeric overload. That overload picks a type by
 * program id and otherwise falls back to the low byte of auto_cfg through getTypeFromAutoCfg,
 * which may give null. The static is- and supports- predicates group constants into families and
 * features, and each answers false for null, so they can take the lookup result directly. Each
 * constant also carries a channel name, a program id and a display string resource.
 */
package com.telvilix.enums;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.helix.Displayable;

/**
 * The nine constants on the device.keypad channel all share program id 127, so their program id
 * does not identify them, and the lookup below chooses them from auto_cfg instead. The four
 * CONNECT_FLX variants share one display string.
 */
public enum DeviceType implements Displayable {
    CINCH(127, "device.keypad", R.string.cinch),
    CLARE_D3(127, "device.keypad", R.string.clair_d3),
    CONCORD(127, "device.keypad", R.string.concord),
    DSC(127, "device.keypad", R.string.dsc),
    GATEWAY(127, "device.keypad", R.string.gateway),
    NETWORX(127, "device.keypad", R.string.networx),
    CONNECT_PLUS(0x20, "device.helix", R.string.connect_plus),
    HONEYWELL(127, "device.keypad", R.string.hw),
    SIMON(127, "device.keypad", R.string.simon_xt),
    USIG(127, "device.keypad", R.string.dialer_capture),
    CAMERA(0x1000, "device.camera", R.string.camera),
    BAT_CONNECT(0x22, "device.helix", R.string.bat_connect),
    HYBRID(0x24, "device.helix", R.string.hybrid),
    BAT_FIRE(0x23, "device.helix", R.string.bat_fire),
    ALDER_WTP(0x26, "device.helix", R.string.alder_puck),
    SIMON_CONNECT(0x21, "device.helix", R.string.connect_xt),
    BAT_MINI(0x27, "device.helix", R.string.bat_mini),
    CONNECT_FLX(0x28, "device.helix", R.string.connect_flex),
    CONNECT_PLUS_PRO(0x29, "device.helix", R.string.connect_plus_pro),
    CONNECT_PLUS_PRO_SC(0x2a, "device.helix", R.string.connect_plus_pro_sc),
    BAT_MINI_AV(0x2b, "device.helix", R.string.bat_mini_av),
    ALDER_WTP_WIFI(0x2c, "device.helix", R.string.alder_puck_wifi),
    CONNECT_FLX_Z(0x2d, "device.helix", R.string.connect_flex),
    CONNECT_FLX_DUAL(0x2e, "device.helix", R.string.connect_flex),
    CONNECT_FLX_DUAL_Z(0x2f, "device.helix", R.string.connect_flex),
    EUFY_HOME_PRO(0x30, "device.helix", R.string.eufy_home_pro);

    private final String mChannelName;
    /**
     * For the helix constants from 0x20 to 0x2f this equals the switch case that maps back to the
     * constant, e.g. 0x22 gives BAT_CONNECT.
     */
    private final int mProgramId;
    private final int mStringResourceId;

    /*package*/ DeviceType(int programId, String channelName, int stringResourceId) {
        this.mProgramId = programId;
        this.mChannelName = channelName;
        this.mStringResourceId = stringResourceId;
    }

    // Convenience method
    public static DeviceType determineDeviceType(String unitId) {
        // Both stay 0 when the cursor is null or has no row. The numeric overload then sends
        // program id 0 to its default case, and family id 0 yields HONEYWELL.
        int programId = 0;
        int autoCfg = 0;

        ContentResolver cr = App.getInstance().getContentResolver();
        // The unit id is appended as the last path segment, so the query targets that unit, and
        // only the first returned row is read.
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, unitId);
        Cursor cursor = cr.query(uri,
                new String[] { "program_id", "auto_cfg" },
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                programId = cursor.getInt(cursor.getColumnIndexOrThrow("program_id"));
                autoCfg = cursor.getInt(cursor.getColumnIndexOrThrow("auto_cfg"));
            }

            cursor.close();
        }

        return determineDeviceType(programId, autoCfg);
    }

    /**
     * Program ids at or above 0xC00 always give CAMERA and skip the switch. Ids the switch does
     * not list, such as 127 used by the keypad constants or 0x25, are resolved from autoCfg
     * instead and can end as null.
     */
    public static DeviceType determineDeviceType(int programId, int autoCfg) {
        DeviceType deviceType = null;

        if (programId >= 0xC00) {
            deviceType = CAMERA;
        } else {
            switch (programId) {
                case 0x20:
                    deviceType = CONNECT_PLUS;
                    break;
                case 0x21:
                    deviceType = SIMON_CONNECT;
                    break;
                case 0x22:
                    deviceType = BAT_CONNECT;
                    break;
                case 0x23:
                    deviceType = BAT_FIRE;
                    break;
                case 0x24:
                    deviceType = HYBRID;
                    break;
                case 0x26:
                    deviceType = ALDER_WTP;
                    break;
                case 0x27:
                    deviceType = BAT_MINI;
                    break;
                case 0x28:
                    deviceType = CONNECT_FLX;
                    break;
                case 0x29:
                    deviceType = CONNECT_PLUS_PRO;
                    break;
                case 0x2a:
                    deviceType = CONNECT_PLUS_PRO_SC;
                    break;
                case 0x2b:
                    deviceType = BAT_MINI_AV;
                    break;
                case 0x2c:
                    deviceType = ALDER_WTP_WIFI;
                    break;
                case 0x2d:
                    deviceType = CONNECT_FLX_Z;
                    break;
                case 0x2e:
                    deviceType = CONNECT_FLX_DUAL;
                    break;
                case 0x2f:
                    deviceType = CONNECT_FLX_DUAL_Z;
                    break;
                default:
                    // Unknown program id, fall back to the auto-config family id
                    deviceType = getTypeFromAutoCfg(autoCfg);
                    break;
            }
        }

        return deviceType;
    }

    public static DeviceType getTypeFromAutoCfg(int autoCfg) {
        DeviceType deviceType = null;

        // Only the low eight bits count, so 0x10C masks to 12 and gives SIMON. Family id 10 and
        // anything above 15 match no case and give null.
        int familyID = 0x0FF & autoCfg; //8-bit family id is 8 LSbits
        switch (familyID) {
            case 13:
                deviceType = CINCH;
                break;
            case 14:
                deviceType = CONNECT_PLUS;
                break;
            case 15: // Clare D3
                deviceType = CLARE_D3;
                break;
            // Family ids 0 to 3 all give HONEYWELL, and 4, 6 and 7 give DSC. Family 14 gives
            // CONNECT_PLUS, a helix constant, so an auto-config match is not always a keypad type.
            case 0:
            case 1:
            case 2:
            case 3:
                deviceType = HONEYWELL;
                break;
            case 4:
            case 6:
            case 7:
                deviceType = DSC;
                break;
            case 11:
                deviceType = GATEWAY;
                break;
            case 5:
                deviceType = NETWORX;
                break;
            case 12:
                deviceType = SIMON;
                break;
            case 9:
                deviceType = CONCORD;
                break;
            case 8:
                deviceType = USIG;
                break;
            default:
                // Left intentionally blank, will return null
                break;
        }
        return deviceType;
    }

    // Helpful convenience methods
    public static boolean isAlderWtp(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        return deviceType == ALDER_WTP || deviceType == ALDER_WTP_WIFI;
    }

    public static boolean isBatMini(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        return deviceType == BAT_MINI || deviceType == BAT_MINI_AV;
    }

    public static boolean isCamera(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        return deviceType == CAMERA;
    }

    public static boolean isCommunicator(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        // Covers BAT_MINI, BAT_MINI_AV, BAT_CONNECT and SIMON_CONNECT. It reuses isBatMini, so a
        // change there carries over here.
        return isBatMini(deviceType) || deviceType == BAT_CONNECT || deviceType == SIMON_CONNECT;
    }

    public static boolean isConnectFlex(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        switch (deviceType) {
            case CONNECT_FLX:
            case CONNECT_FLX_Z:
            case CONNECT_FLX_DUAL:
            case CONNECT_FLX_DUAL_Z:
                return true;
            default:
                return false;
        }
    }

    /**
     * This is true for every constant except CAMERA, EUFY_HOME_PRO and the nine keypad constants.
     * The two BAT_MINI types return early through isBatMini, which is why the switch does not list
     * them.
     */
    public static boolean isHelixFamily(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        if (isBatMini(deviceType))
            return true;

        boolean result;

        switch (deviceType) {
            case CONNECT_PLUS:
            case BAT_CONNECT:
            case HYBRID:
            case BAT_FIRE:
            case ALDER_WTP:
            case SIMON_CONNECT:
            case CONNECT_PLUS_PRO:
            case CONNECT_PLUS_PRO_SC:
            case CONNECT_FLX:
            case CONNECT_FLX_Z:
            case CONNECT_FLX_DUAL:
            case CONNECT_FLX_DUAL_Z:
            case ALDER_WTP_WIFI:
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    public static boolean isNewHelixFamily(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        // Each constant accepted here also passes isHelixFamily.
        return deviceType == HYBRID ||
                deviceType == CONNECT_PLUS_PRO ||
                deviceType == CONNECT_PLUS_PRO_SC ||
                deviceType == CONNECT_FLX ||
                deviceType == CONNECT_FLX_Z ||
                deviceType == CONNECT_FLX_DUAL ||
                deviceType == CONNECT_FLX_DUAL_Z;
    }

    /**
     * True exactly for the nine constants on the device.keypad channel.
     */
    public static boolean isLegacyDevice(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        boolean result;

        switch (deviceType) {
            case CINCH:
            case CLARE_D3:
            case CONCORD:
            case DSC:
            case GATEWAY:
            case NETWORX:
            case HONEYWELL:
            case SIMON:
            case USIG:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    public static boolean isSecurityDevice(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        // The result is true for every constant except CAMERA and EUFY_HOME_PRO.
        return isLegacyDevice(deviceType) || isHelixFamily(deviceType) || isNewHelixFamily(deviceType);
    }

    public static boolean supportsPartitions(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        // Besides the newer helix types, this accepts both BAT_MINI and both ALDER_WTP types.
        // CONNECT_PLUS, BAT_CONNECT, BAT_FIRE and SIMON_CONNECT give false.
        switch (deviceType) {
            case BAT_MINI:
            case BAT_MINI_AV:
            case CONNECT_FLX:
            case CONNECT_FLX_Z:
            case CONNECT_FLX_DUAL:
            case CONNECT_FLX_DUAL_Z:
            case HYBRID:
            case CONNECT_PLUS_PRO:
            case CONNECT_PLUS_PRO_SC:
            case ALDER_WTP:
            case ALDER_WTP_WIFI:
                return true;

            default:
                return false;
        }
    }

    public static boolean supportsZwave(DeviceType deviceType) {
        if (deviceType == null)
            return false;

        // Among the CONNECT_FLX variants, only CONNECT_FLX_Z and CONNECT_FLX_DUAL_Z return true.
        return deviceType == CONNECT_PLUS || deviceType == BAT_CONNECT || deviceType == SIMON_CONNECT
                || deviceType == CONNECT_FLX_Z || deviceType == CONNECT_FLX_DUAL_Z
                || deviceType == CONNECT_PLUS_PRO || deviceType == CONNECT_PLUS_PRO_SC;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public int getProgramId() {
        return mProgramId;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
