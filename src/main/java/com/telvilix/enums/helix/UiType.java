/*
 * Describes how a zone is shown: each constant ties a byte code and text label to an icon for the
 * idle state, an icon for the detected state, and a name string. A zone's type comes from its
 * stored zone row (determineByZoneIndex), from a text label (getFromValue), or from its hardware
 * component (getFromComponent), and NULL is the fallback when none of these applies. Once the type
 * is known, getIconId, getDetectionStringResourceId and getDeviceDataString turn a zone's detected
 * flag and its reading into the icon, state text and formatted value to display.
 */
package com.telvilix.enums.helix;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.util.Persistence;

import org.json.JSONObject;

public enum UiType implements Mapable, Displayable {

    DOOR(0x00, "Door", R.drawable.door_closed, R.drawable.door_open, R.string.door),
    WINDOW(0x01, "Window", R.drawable.window_closed_variant, R.drawable.window_open_variant, R.string.window),
    GLASSBREAK(0x02, "Glassbreak", R.drawable.glass, R.drawable.glass_break, R.string.glassbreak),
    FIRE(0x03, "Fire", R.drawable.fire, R.drawable.fire, R.string.fire),
    TILT(0x04, "Tilt", R.drawable.not_tilted, R.drawable.tilted, R.string.garageDoor),
    MOTION(0x05, "Motion", R.drawable.no_motion, R.drawable.motion, R.string.motion),
    PANIC(0x06, "Panic", R.drawable.panic, R.drawable.panic, R.string.panic),
    HIGH_TEMP(0x07, "High Temp", R.drawable.thermometer_high, R.drawable.thermometer_high, R.string.high_temp),
    LOW_TEMP(0x08, "Low Temp", R.drawable.thermometer_low, R.drawable.thermometer_low, R.string.low_temp),
    WATER(0x09, "Water", R.drawable.no_leak, R.drawable.leak, R.string.waterSensor),
    CO(0x0A, "CO", R.drawable.carbon_mono, R.drawable.carbon_mono, R.string.carbonMonoxide),
    MEDICAL(0x0B, "Medical", R.drawable.medical_bag, R.drawable.medical_bag, R.string.medical),
    KEYSWITCH(0x0C, "Arming keyswitch", R.drawable.key_chain_variant, R.drawable.key_chain_variant, R.string.keyfob),
    TAMPER(0x0D, "Tamper", R.drawable.shield_alert, R.drawable.shield_alert, R.string.zone_tamper),
    GATE(0x0E, "Gate", R.drawable.gate, R.drawable.gate_open, R.string.wtp_gate),
    SAFE(0x0F, "Safe", R.drawable.safe_square, R.drawable.safe_square, R.string.wtp_safe),
    /**
     * Sentinel with no label and all-zero resource ids, returned whenever a type cannot be
     * determined; for this constant getIconId and getStringResourceId return 0.
     */
    NULL(-1, null, 0, 0, 0);

    private final int mByteCode;
    @Nullable
    private final String mJsonString;
    /**
     * Icon for the idle state; some types, such as FIRE and PANIC, use the same drawable for both
     * states.
     */
    @DrawableRes
    private final int mIconId;
    @DrawableRes
    private final int mIconIdDetected;
    @StringRes
    private final int mStringId;

    /**
     * Looks up the zone row that matches both the device ID and the zone index and reads the
     * effective type label from the first row; a null cursor, no matching row or a null label
     * yields NULL.
     */
    public static UiType determineByZoneIndex(final String deviceID, final int zoneIndex) {
        final String selection = "device_id_fkey = ? AND zone_index = ?";
        final String[] selectionArgs = new String[]{deviceID, String.valueOf(zoneIndex)};
        // User-chosen UI type overrides the default one
        final String[] projection = new String[]{
                "CASE WHEN ui_type_user IS NULL THEN ui_type ELSE ui_type_user END AS ui_type"
        };
        String uiType = null;

        final Cursor cursor = App.getInstance().getContentResolver().query(HelixZonesTable.CONTENT_URI, projection, selection, selectionArgs, null);

        // getColumnIndexOrThrow reads the column by the alias set in the projection, so the CASE
        // expression must keep its AS ui_type name.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uiType = cursor.getString(cursor.getColumnIndexOrThrow("ui_type"));
            }
            cursor.close();
        }

        return getFromValue(uiType);
    }

    /**
     * Only components that report themselves as zones are mapped; null, Component.UNKNOWN,
     * non-zone components and any zone component not listed below return NULL.
     */
    public static UiType getFromComponent(final Component component) {
        if (component == null || component == Component.UNKNOWN || !component.isZone()) {
            return NULL;
        }

        // Several components collapse onto one type: all the contact and tilt components here,
        // including TILT and MEMS_TILT, map to DOOR rather than TILT, and TEMPERATURE maps to
        // HIGH_TEMP. WINDOW, TILT, LOW_TEMP, MEDICAL, TAMPER, GATE and SAFE are never produced by
        // this method.
        switch (component) {
            case DWS:
            case MICRO:
            case TILT:
            case MEMS_TILT:
            case GENERIC:
            case EIGHT_ZONE:
            case LL_DWS:
            case OUTDOOR_DWS:
                return DOOR;
            case PIR:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case ECOLINK_PIR:
            case OPTEX_360_PIR:
                return MOTION;
            case PENDANT_PANIC:
            case ECOLINK_PANIC:
                return PANIC;
            case SMOKE:
            case HEAT_SENSOR:
                return FIRE;
            case CO:
            case EI_CO:
                return CO;
            case GLASS_BREAK:
            case GLASS_BREAK_LP:
                return GLASSBREAK;
            case HOME_DISASTER:
            case FLOOD_SENSOR:
                return WATER;
            case TEMPERATURE:
                return HIGH_TEMP;
            case KEYFOB:
            case KEYFOB_5_BTN:
                return KEYSWITCH;
            default:
                return NULL;
        }
    }

    /**
     * Inverse of getJsonString: an exact, case-sensitive match against each constant's label, so a
     * label read back from storage resolves to the same constant; null, empty or unknown text
     * returns NULL.
     */
    public static UiType getFromValue(final String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return NULL;
        }

        switch (jsonString) {
            case "Door":
                return DOOR;
            case "Window":
                return WINDOW;
            case "Glassbreak":
                return GLASSBREAK;
            case "Fire":
                return FIRE;
            case "Tilt":
                return TILT;
            case "Motion":
                return MOTION;
            case "Panic":
                return PANIC;
            case "High Temp":
                return HIGH_TEMP;
            case "Low Temp":
                return LOW_TEMP;
            case "Water":
                return WATER;
            case "CO":
                return CO;
            case "Medical":
                return MEDICAL;
            case "Arming keyswitch":
                return KEYSWITCH;
            case "Tamper":
                return TAMPER;
            case "Gate":
                return GATE;
            case "Safe":
                return SAFE;
            default:
                return NULL;
        }
    }

    @StringRes
    public int getDetectionStringResourceId(final boolean isDetected) {
        // The contact-style types share the open/closed text, and NULL falls to the default, which
        // returns the open string whatever isDetected is.
        switch (this) {
            case DOOR:
            case WINDOW:
            case TILT:
            case GATE:
            case SAFE:
                return isDetected ? R.string.open : R.string.closed;
            case GLASSBREAK:
                return isDetected ? R.string.zone_shatter_detected : R.string.zone_no_shatter_detected;
            case FIRE:
                return isDetected ? R.string.zone_smoke_detected : R.string.zone_no_smoke_detected;
            case CO:
                return isDetected ? R.string.zone_co_detected : R.string.zone_no_co_detected;
            case MOTION:
                return isDetected ? R.string.zone_motion_detected : R.string.zone_no_motion_detected;
            case PANIC:
                return isDetected ? R.string.zone_panic_detected : R.string.zone_no_panic_detected;
            case HIGH_TEMP:
                return isDetected ? R.string.zone_hi_temp_detected : R.string.zone_no_hi_temp_detected;
            case LOW_TEMP:
                return isDetected ? R.string.zone_low_temp_detected : R.string.zone_no_low_temp_detected;
            case WATER:
                return isDetected ? R.string.zone_water_detected : R.string.zone_no_water_detected;
            case TAMPER:
                return isDetected ? R.string.zone_tamper_detected : R.string.zone_no_tamper_detected;
            case MEDICAL:
                return isDetected ? R.string.zone_medical_detected : R.string.zone_no_medical_detected;
            case KEYSWITCH:
                return isDetected ? R.string.zone_keyswitch_detected : R.string.zone_no_keyswitch_detected;
            default:
                return R.string.open;
        }
    }

    /**
     * Returns formatted reading text only for CO and for HIGH_TEMP, LOW_TEMP and WATER, which are
     * all formatted as temperatures; every other type, and any JSON that fails to parse, returns
     * null. An empty string or "{}" means there is no parsed data, so rawValue is used instead.
     */
    @Nullable
    public String getDeviceDataString(final Context context, final String deviceDataString, final int rawValue) {
        switch (this) {
            case CO:
                if (TextUtils.isEmpty(deviceDataString) || deviceDataString.equals("{}")) {
                    // Raw CO values above 248 are shown as the capped modifier string filled with
                    // 248; for example, rawValue 250 gives that string, while 100 gives "100".
                    if (rawValue > 248) {
                        return context.getString(R.string.zone_co_modifier, 248);
                    }
                    return String.valueOf(rawValue);
                }

                try {
                    final JSONObject coJSONObject = new JSONObject(deviceDataString);
                    // optInt yields 0 when "value" is absent, and a modifier of ">" replaces the
                    // number with the capped 248 string whatever the value is.
                    final int value = coJSONObject.optInt("value");
                    final String modifier = coJSONObject.optString("modifier", "");

                    if (modifier.equals(">")) {
                        return context.getString(R.string.zone_co_modifier, 248);
                    } else {
                        return String.valueOf(value);
                    }
                } catch (final Exception e) {
                    // A parse failure is only logged; the break below then leads to the null
                    // return.
                    e.printStackTrace();
                }
                break;
            case HIGH_TEMP:
            case LOW_TEMP:
            case WATER:
                // The unit setting is read once per call and applies to both the raw branch and
                // the JSON branch.
                final boolean isCelsius = Persistence.getUseCelsius();

                if (TextUtils.isEmpty(deviceDataString) || deviceDataString.equals("{}")) {
                    // Raw value is a signed byte
                    int temperature = rawValue;
                    // Reads the raw value as a signed byte: 200 becomes 200 - 256 = -56 degrees,
                    // while 127 stays 127.
                    if (temperature > 127) {
                        temperature -= 256;
                    }

                    if (isCelsius) {
                        return context.getString(R.string.degrees_c, String.valueOf(temperature));
                    } else {
                        // Converts Celsius to Fahrenheit, rounding before adding the offset: 25
                        // gives round(45.0) + 32 = 77, and -56 gives round(-100.8) + 32 = -101 +
                        // 32 = -69.
                        return context.getString(R.string.degrees_f, String.valueOf((int) Math.round(temperature * 1.8) + 32));
                    }
                }

                try {
                    final JSONObject temperatureJSONObject = new JSONObject(deviceDataString);
                    // The JSON value is used as given, with no signed-byte adjustment, and is 0
                    // when "value" is missing.
                    final int temperature = temperatureJSONObject.optInt("value");

                    if (isCelsius) {
                        return context.getString(R.string.degrees_c, String.valueOf(temperature));
                    } else {
                        return context.getString(R.string.degrees_f, String.valueOf((int) Math.round(temperature * 1.8) + 32));
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        return null;
    }

    UiType(final int byteCode, @Nullable final String jsonString, @DrawableRes final int iconId, @DrawableRes final int iconIdDetected, @StringRes final int stringId) {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mIconId = iconId;
        mIconIdDetected = iconIdDetected;
        mStringId = stringId;
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    /**
     * Picks the detected-state drawable when isDetected is true; for NULL both ids are 0.
     */
    @DrawableRes
    public int getIconId(final boolean isDetected) {
        return isDetected ? mIconIdDetected : mIconId;
    }

    @Override
    @Nullable
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    @StringRes
    public int getStringResourceId() {
        return mStringId;
    }
}
