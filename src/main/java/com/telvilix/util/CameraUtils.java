/*
 * Static string tests on camera hardware ids, firmware versions and serials. The doorbell checks
 * share model, which cuts a hardware id down to its model part.
 */
package com.telvilix.util;

import android.text.TextUtils;

/**
 * Camera models from their hardware ids, "<brand>-<model>[ rev]" (e.g. "AL-DB2 r1": own brand,
 * second-generation doorbell), and Kami (Yi) serials, "KM<model of 3><serial digits>".
 */
public final class CameraUtils {

    private static String model(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return "";
        }
        String id = hardwareId.trim().split("\\s+")[0];
        // Takes the first whitespace token and drops everything up to the first dash: "AL-DB2 r1"
        // gives "DB2". With no dash, indexOf is -1, so the whole token is kept.
        return id.substring(id.indexOf('-') + 1);
    }

    public static boolean isDoorbell(String hardwareId) {
        return model(hardwareId).startsWith("DB");
    }

    /** Doorbells from the second generation on, which detect people instead of PIR motion. */
    public static boolean isNewDoorbell(String hardwareId) {
        // This is string order, not numeric: "DB2" and "DB3" pass, while "DB1" and plain "DB" do
        // not.
        return isDoorbell(hardwareId) && model(hardwareId).compareTo("DB2") >= 0;
    }

    public static boolean isAlulaCam(String hardwareId) {
        return !TextUtils.isEmpty(hardwareId) && hardwareId.trim().startsWith("AL-");
    }

    /** Own-brand firmware builds end in "-al", e.g. "5.2.4-al". */
    public static boolean hasCustomFirmware(String firmwareVersion) {
        return !TextUtils.isEmpty(firmwareVersion) && firmwareVersion.endsWith("-al");
    }

    /** Doorbells (PIR area) and own-brand cameras (rectangular area). */
    public static boolean supportsDetectionArea(String hardwareId) {
        return isDoorbell(hardwareId) || isAlulaCam(hardwareId);
    }

    public static boolean isKamiCam(String serial) {
        // Two letters, three uppercase letters or digits, then at least six uppercase hex digits;
        // getKamiModel returns those three characters.
        return serial != null && serial.matches("KM[A-Z0-9]{3}[0-9A-F]{6,}");
    }

    public static String getKamiModel(String serial) {
        return isKamiCam(serial) ? serial.substring(2, 5) : null;
    }

    private CameraUtils() {
    }
}
