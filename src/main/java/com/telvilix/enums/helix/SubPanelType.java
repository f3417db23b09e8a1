/*
 * Maps sub-panel types between three forms: a numeric byte code, a text label and a display string
 * resource, with UNKNOWN as the fallback for any input that matches nothing. determineSubPanelType
 * reads a device's stored label from the content provider and hands it to the string overload of
 * getFromValue, so device lookups and label parsing share one mapping. isKeySwitch builds on that
 * lookup so that devices with no recognised panel and dialer-capture panels are treated alike, and
 * isWtp groups the two WTP types.
 */
package com.telvilix.enums.helix;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixesTable;

public enum SubPanelType implements Mapable, Displayable {

    UNKNOWN(0x00, "No Panel Detected", R.string.unknown_type),
    SIMON_XT(0x01, "SimonXT", R.string.simon_xt),
    HW_VISTA(0x02, "HW", R.string.hw_vista),
    DSC(0x03, "DSC", R.string.dsc),
    CONCORD(0x04, "GE Concord", R.string.concord),
    NETWORX(0x05, "Networx", R.string.networx),
    HELIX(0x06, "Helix Panel", R.string.connect_plus),
    GURU(0x08, "Guru Panel", R.string.guru),
    NAPCO(0x09, "Napco", R.string.napco),
    PARADOX(0x0A, "Paradox", R.string.paradox),
    NAPCO_800(0x0B, "Napco 800", R.string.napco_800),
    TEXECOM(0x0C, "Texecom", R.string.texecom),
    CLAIR_D3(0x0D, "Clair D3 Panel", R.string.clair_d3),
    DIALER_CAPTURE(0x0E, "Dialer Capture Panel, unknown panel type", R.string.dialer_capture),
    HYBRID(0x0F, "Hybrid Panel", R.string.hybrid_panel),
    D3_SIMPLE(0x10, "D-3 Simple Panel", R.string.d3_simple_panel),
    WTP_01(0x11, "WTP-01 Panel", R.string.wtp_01_panel),
    CONNECT_FLEX(0x12, "Connect-FLX Panel", R.string.connect_flex),
    CONNECT_PLUS_PRO(0x13, "Connect+ Pro Panel", R.string.connect_plus_pro),
    CONNECT_PLUS_PRO_SC(0x14, "Connect+ Pro SC Panel", R.string.connect_plus_pro_sc),
    WTP_02(0x15, "WTP-02 Panel", R.string.wtp_02_panel),
    CONNECT_FLEX_Z(0x16, "Connect-FLX Z-Wave Panel", R.string.connect_flex_z),
    CONNECT_FLEX_DUAL(0x17, "Connect-FLX Dual SIM Panel", R.string.connect_flex_dual),
    CONNECT_FLEX_DUAL_Z(0x18, "Connect-FLX Dual SIM Z-Wave Panel", R.string.connect_flex_dual_z),
    ;

    /**
     * Numeric code for the panel type; getFromValue(int) maps each of these back to its constant.
     */
    private final int mByteCode;

    /**
     * Text label for the constant; every constant here sets one, and getFromValue(String) matches
     * it back to the constant, except UNKNOWN, which is reached only through the default branch.
     */
    @Nullable
    private final String mJsonString;

    @StringRes
    private final int mStringResourceId;

    /**
     * Returns UNKNOWN without a query when the ID is null or empty; otherwise the ID is appended
     * as the last path segment of the helix table URI and only the sub_panel_type column is
     * requested.
     */
    public static SubPanelType determineSubPanelType(final String deviceID) {
        if (TextUtils.isEmpty(deviceID)) {
            return UNKNOWN;
        }

        String subPanelType = null;

        final Cursor cursor = App.getInstance().getContentResolver().query(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceID),
                new String[]{"sub_panel_type"},
                null,
                null,
                null);

        // A null cursor or an empty result leaves subPanelType null, which getFromValue turns into
        // UNKNOWN; only the first row is read, and the cursor is closed before mapping.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                subPanelType = cursor.getString(cursor.getColumnIndexOrThrow("sub_panel_type"));
            }
            cursor.close();
        }

        return getFromValue(subPanelType);
    }

    /**
     * Each case returns the constant with that byte code, so this switch must be kept in step with
     * the constant list when a type is added; 0x07, negative codes and anything above 0x18 return
     * UNKNOWN.
     */
    public static SubPanelType getFromValue(final int byteCode) {
        switch (byteCode) {
            case 0x00:
                return UNKNOWN;
            case 0x01:
                return SIMON_XT;
            case 0x02:
                return HW_VISTA;
            case 0x03:
                return DSC;
            case 0x04:
                return CONCORD;
            case 0x05:
                return NETWORX;
            case 0x06:
                return HELIX;
            case 0x08:
                return GURU;
            case 0x09:
                return NAPCO;
            case 0x0A:
                return PARADOX;
            case 0x0B:
                return NAPCO_800;
            case 0x0C:
                return TEXECOM;
            case 0x0D:
                return CLAIR_D3;
            case 0x0E:
                return DIALER_CAPTURE;
            case 0x17:
                return CONNECT_FLEX_DUAL;
            case 0x18:
                return CONNECT_FLEX_DUAL_Z;
            case 0x0F:
                return HYBRID;
            case 0x10:
                return D3_SIMPLE;
            case 0x11:
                return WTP_01;
            case 0x12:
                return CONNECT_FLEX;
            case 0x13:
                return CONNECT_PLUS_PRO;
            case 0x14:
                return CONNECT_PLUS_PRO_SC;
            case 0x15:
                return WTP_02;
            case 0x16:
                return CONNECT_FLEX_Z;
            default:
                return UNKNOWN;
        }
    }

    public static SubPanelType getFromValue(final String jsonString) {
        // The prefix check runs before the exact-match switch, so a label that starts with that
        // text never reaches the cases below, even if it would equal one of them.
        if (TextUtils.isEmpty(jsonString)) {
            return UNKNOWN;
        } else if (jsonString.startsWith("Connect+ Pro - 02")) {
            // Any "Connect+ Pro - 02" variant maps to the SC panel
            return CONNECT_PLUS_PRO_SC;
        }

        // Matching is exact and case-sensitive; both the short "Dialer Capture Panel" and the full
        // label stored on DIALER_CAPTURE are accepted, and any unlisted text, including UNKNOWN's
        // own label, falls to UNKNOWN.
        switch (jsonString) {
            case "SimonXT":
                return SIMON_XT;
            case "HW":
                return HW_VISTA;
            case "DSC":
                return DSC;
            case "GE Concord":
                return CONCORD;
            case "Connect+ Pro Panel":
                return CONNECT_PLUS_PRO;
            case "Connect+ Pro SC Panel":
                return CONNECT_PLUS_PRO_SC;
            case "Helix Panel":
                return HELIX;
            case "Networx":
                return NETWORX;
            case "Guru Panel":
                return GURU;
            case "Napco":
                return NAPCO;
            case "Paradox":
                return PARADOX;
            case "Napco 800":
                return NAPCO_800;
            case "Texecom":
                return TEXECOM;
            case "Clair D3 Panel":
                return CLAIR_D3;
            case "Dialer Capture Panel":
            case "Dialer Capture Panel, unknown panel type":
                return DIALER_CAPTURE;
            case "Hybrid Panel":
                return HYBRID;
            case "D-3 Simple Panel":
                return D3_SIMPLE;
            case "WTP-01 Panel":
                return WTP_01;
            case "Connect-FLX Panel":
                return CONNECT_FLEX;
            case "WTP-02 Panel":
                return WTP_02;
            case "Connect-FLX Z-Wave Panel":
                return CONNECT_FLEX_Z;
            case "Connect-FLX Dual SIM Panel":
                return CONNECT_FLEX_DUAL;
            case "Connect-FLX Dual SIM Z-Wave Panel":
                return CONNECT_FLEX_DUAL_Z;
            default:
                return UNKNOWN;
        }
    }

    /**
     * True only for DIALER_CAPTURE and UNKNOWN, so a null argument returns false.
     */
    public static boolean isKeySwitch(final SubPanelType subPanelType) {
        return subPanelType == DIALER_CAPTURE || subPanelType == UNKNOWN;
    }

    /**
     * Runs a content-provider query on every call; a null or empty ID, or a device with no stored
     * type, resolves to UNKNOWN and therefore returns true.
     */
    public static boolean isKeySwitch(final String deviceID) {
        return isKeySwitch(determineSubPanelType(deviceID));
    }

    public static boolean isWtp(final SubPanelType subPanelType) {
        return subPanelType == WTP_01 || subPanelType == WTP_02;
    }

    SubPanelType(final int byteCode, @Nullable final String jsonString, @StringRes final int stringId) {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringId;
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    @Override
    @Nullable
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    @StringRes
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
