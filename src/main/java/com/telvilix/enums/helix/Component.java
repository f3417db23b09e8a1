/*
 * Maps Helix device types between numeric byte codes, JSON names and enum constants, and supplies
 * per-type display data: icons, state labels, formatted sensor readings and the inputs each type
 * exposes. Each constant builds its own sorted list of InputIndex entries while the enum
 * initialises, and the lookup methods read that list while holding a lock owned by that constant.
 * The two getFromValue overloads turn a raw type and an input byte code into a constant, and
 * determineByZoneIndex feeds them from the zones content provider. The icon and label helpers
 * branch on the constant and, for multi-purpose sensors, on the input byte code, so an icon and
 * its label agree only when both are asked with the same input code.
 */
package com.telvilix.enums.helix;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.util.Persistence;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements the Mapable and Displayable interfaces through getByteCode, getJsonString and
 * getStringResourceId; isZone and the input list are extra data held by each constant.
 */
public enum Component implements Mapable, Displayable {

    /**
     * Constructor arguments are byte code, JSON name, display string resource and whether the type
     * counts as a zone. Byte codes are not in declaration order and several constants share a
     * display string, such as DWS, OUTDOOR_DWS and MICRO, so only the byte code or JSON name tells
     * constants apart.
     */
    DWS             (0,   "DWS", R.string.door_window, true),
    OUTDOOR_DWS     (18, "Outdoor DWS", R.string.door_window, true),
    MICRO           (1,   "Micro", R.string.door_window, true),
    PIR             (2,   "PIR", R.string.motion, true),
    PENDANT_PANIC   (3,   "Pendant Panic", R.string.panic_button, true),
    TILT            (4,   "Tilt", R.string.tilt, true),
    MEMS_TILT       (23,  "MEMS Tilt", R.string.tilt, true),
    SMOKE           (5,   "Smoke", R.string.smoke, true),
    CO              (6,   "CO", R.string.co, true),
    GENERIC         (7,   "Generic", R.string.generic, true),
    WIRELESS_SIREN  (8,   "Wireless Siren", R.string.wireless_siren, false),
    OUTDOOR_SIREN   (19,  "Outdoor Siren", R.string.outdoor_siren, false),
    WIRELESS_SIREN_INDOOR
                    (35,  "Wireless Siren Indoor - PS", R.string.wireless_siren_indoor, false),
    WIRELESS_SIREN_OUTDOOR
                    (36,  "Wireless Siren Outdoor - PS", R.string.wireless_siren_outdoor, false),
    GLASS_BREAK     (9,   "Glass Break", R.string.glassbreak, true),
    HEAT_SENSOR     (20,  "Heat Sensor", R.string.heat_sensor, true),
    HOME_DISASTER   (10,  "Home Disaster", R.string.water, true),
    TEMPERATURE     (11,  "Temperature", R.string.zone_temperature, true),
    FLOOD_SENSOR    (12,  "Flood Sensor", R.string.water, true),
    INDOOR_PIR      (17,  "40 Indoor PIR", R.string.motion, true),
    OUTDOOR_PIR     (13,  "Outdoor PIR", R.string.motion, true),
    ECOLINK_PIR     (24,  "Ecolink PIR", R.string.motion, true),
    ECOLINK_PANIC   (25,  "Ecolink Panic", R.string.panic, true),
    OPTEX_360_PIR   (14,  "Optex 360 PIR", R.string.motion, true),
    GLASS_BREAK_LP  (21,  "Glass Break LP", R.string.glassbreak, true),
    LL_DWS          (22,  "LongLife DWS", R.string.lldws, true),
    EI_CO           (16,  "Ei CO", R.string.co, true),
    PINPAD          (65,  "PINPad", R.string.pinpad, false),
    EIGHT_ZONE      (32,  "8 Zone", R.string.eight_zone, true),
    REPEATER        (33,  "Repeater", R.string.repeater, false),
    KEYFOB          (64,  "Keyfob", R.string.keyfob, false),
    KEYFOB_5_BTN    (66,  "Keyfob - 5 Button", R.string.keyfob_5_btn, false),
    /**
     * HONEYWELL_SENSOR and UNKNOWN take the two highest codes, 254 and 255; UNKNOWN is also what
     * both getFromValue overloads return when nothing matches.
     */
    HONEYWELL_SENSOR(254, "Honeywell Sensor", R.string.honeywell_sensor, true),
    UNKNOWN         (255, "Unknown", R.string.unknown_type, false);

    /**
     * Inputs this type exposes, filled once by the constructor and sorted so the single default
     * input comes first; read by getDefaultInputIndex, getInputIndexByByteCode and
     * getInputIndices.
     */
    private final ArrayList<InputIndex> mInputIndices = new ArrayList<>();
    /**
     * Lock object for this constant, used by the constructor and the input-list readers. Instance
     * field initialisers run before the constructor body, so both this lock and the list exist
     * when populateInputIndices runs.
     */
    private final Object mLock = new Object();

    /**
     * Byte code and JSON name equal the keys that the two getFromValue switches use for this
     * constant, apart from the cases those switches remap by input.
     */
    private final int mByteCode;
    private final String mJsonString;
    private final boolean mIsZone;
    private final int mStringResourceId;

    /**
     * Looks up a stored zone by device id and zone index and resolves its component from the
     * stored JSON type name and input byte code. Only the first matching row is read. With no row
     * or a null cursor the type stays null and the input stays 0, which the JSON-name overload of
     * getFromValue turns into UNKNOWN.
     */
    public static Component determineByZoneIndex(String deviceId, int zoneIndex) {
        String deviceType = null;
        int inputIndex = 0;

        ContentResolver resolver = App.getInstance().getContentResolver();
        // zone_index is converted to a string because ContentResolver selection arguments are
        // strings.
        Cursor c = resolver.query(HelixZonesTable.CONTENT_URI,
                new String[]{
                        "device_type",
                        "input_index"
                },
                "device_id_fkey = ? AND zone_index = ?",
                new String[] {
                        deviceId,
                        String.valueOf(zoneIndex)
                },
                null);
        if(c != null) {
            if(c.moveToFirst()) {
                deviceType = c.getString(c.getColumnIndexOrThrow("device_type"));
                inputIndex = c.getInt(c.getColumnIndexOrThrow("input_index"));
            }

            // Closed whether or not a row was found, so an empty result does not leave the cursor
            // open.
            c.close();
        }

        // deviceType is a String, so this calls the JSON-name overload, not the byte-code one.
        return getFromValue(deviceType, inputIndex);
    }

    /**
     * Resolves a numeric device type to a constant. Most codes map to the constant with the same
     * byte code, but codes 2, 7, 9, 10 and 12 also check the input byte code, because a report
     * from certain inputs of those devices is shown as a different kind of sensor. Codes with no
     * case, such as 15 or 26, return UNKNOWN.
     */
    public static Component getFromValue(int byteCode, int inputTypeByteCode) {
        Component c;
        switch(byteCode) {
            case 0:
                c = DWS;
                break;
            case 1:
                c = MICRO;
                break;
            case 2:
                // Example: a PIR (2) reporting on input 128, its external input, becomes DWS; on
                // 256 or any other input it stays PIR.
                c = (inputTypeByteCode == 128) ? DWS : PIR;
                break;
            case 3:
                c = PENDANT_PANIC;
                break;
            case 4:
                c = TILT;
                break;
            case 5:
                c = SMOKE;
                break;
            case 6:
                c = CO;
                break;
            case 7:
                // Input 256 is GENERIC's momentary alarm and is shown as PIR; every other GENERIC
                // input stays GENERIC.
                c = (inputTypeByteCode == 256) ? PIR : GENERIC;
                break;
            case 8:
                c =  WIRELESS_SIREN;
                break;
            case 9:
                // Inputs 16 and 32 are the glass break's external input and reed switch, so those
                // reports are treated as a door/window contact.
                c = (inputTypeByteCode == 16 || inputTypeByteCode == 32) ?
                        DWS : GLASS_BREAK;
                break;
            case 10:
                // Inputs 16 and 128 give TEMPERATURE; anything else, including the flood input 32,
                // stays HOME_DISASTER. Example: (10, 128) gives TEMPERATURE.
                c = (inputTypeByteCode == 16 || inputTypeByteCode == 128) ?
                        TEMPERATURE : HOME_DISASTER;
                break;
            case 11:
                c = TEMPERATURE;
                break;
            case 12:
                // Same split as code 10: (12, 16) gives TEMPERATURE, (12, 32) gives FLOOD_SENSOR.
                c = (inputTypeByteCode == 16 || inputTypeByteCode == 128) ?
                        TEMPERATURE : FLOOD_SENSOR;
                break;
            case 13:
                c = OUTDOOR_PIR;
                break;
            case 14:
                c = OPTEX_360_PIR;
                break;
            case 16:
                c = EI_CO;
                break;
            case 17:
                c = INDOOR_PIR;
                break;
            case 18:
                c = OUTDOOR_DWS;
                break;
            case 19:
                c = OUTDOOR_SIREN;
                break;
            case 20:
                c = HEAT_SENSOR;
                break;
            case 21:
                c = GLASS_BREAK_LP;
                break;
            case 22:
                c = LL_DWS;
                break;
            case 23:
                c = MEMS_TILT;
                break;
            case 24:
                c = ECOLINK_PIR;
                break;
            case 25:
                c = ECOLINK_PANIC;
                break;
            case 32:
                c = EIGHT_ZONE;
                break;
            case 33:
                c = REPEATER;
                break;
            case 64:
                c = KEYFOB;
                break;
            case 65:
                c = PINPAD;
                break;
            case 66:
                c = KEYFOB_5_BTN;
                break;
            case 35:
                c = WIRELESS_SIREN_INDOOR;
                break;
            case 36:
                c = WIRELESS_SIREN_OUTDOOR;
                break;
            case 254:
                c = HONEYWELL_SENSOR;
                break;
            case 255:
                c = UNKNOWN;
                break;
            // Covers gaps in the code space and any value above 255, so callers get UNKNOWN and
            // never null.
            default:
                c = UNKNOWN;
        }

        return c;
    }

    /**
     * Resolves a JSON type name, matched exactly and case-sensitively, to a constant. Only the PIR
     * and Glass Break names check the input byte code, using the same rules as the numeric
     * overload. Generic, Home Disaster and Flood Sensor map straight to their own constants
     * whatever the input. Null, empty or unknown names give UNKNOWN.
     */
    public static Component getFromValue(String jsonString, int inputTypeByteCode) {
        // TextUtils.isEmpty also returns true for null, and a switch on a null String would throw,
        // so the early return guards both cases.
        if(TextUtils.isEmpty(jsonString)) return UNKNOWN;

        Component c;
        switch(jsonString) {
            case "DWS":
                c = DWS;
                break;
            case "Micro":
                c = MICRO;
                break;
            case "PIR":
                c = (inputTypeByteCode == 128) ? DWS : PIR;
                break;
            case "Pendant Panic":
                c = PENDANT_PANIC;
                break;
            case "Tilt":
                c = TILT;
                break;
            case "Smoke":
                c = SMOKE;
                break;
            case "CO":
                c = CO;
                break;
            case "Generic":
                c = GENERIC;
                break;
            case "Wireless Siren":
                c = WIRELESS_SIREN;
                break;
            case "Glass Break":
                c = (inputTypeByteCode == 16 || inputTypeByteCode == 32) ?
                        DWS : GLASS_BREAK;
                break;
            case "Home Disaster":
                c = HOME_DISASTER;
                break;
            case "Temperature":
                c = TEMPERATURE;
                break;
            case "Flood Sensor":
                c = FLOOD_SENSOR;
                break;
            case "40 Indoor PIR":
                c = INDOOR_PIR;
                break;
            case "Outdoor PIR":
                c = OUTDOOR_PIR;
                break;
            case "Ecolink PIR":
                c = ECOLINK_PIR;
                break;
            case "Ecolink Panic":
                c = ECOLINK_PANIC;
                break;
            case "Optex 360 PIR":
                c = OPTEX_360_PIR;
                break;
            case "Ei CO":
                c = EI_CO;
                break;
            case "Outdoor DWS":
                c = OUTDOOR_DWS;
                break;
            case "Outdoor Siren":
                c = OUTDOOR_SIREN;
                break;
            case "Heat Sensor":
                c = HEAT_SENSOR;
                break;
            case "Glass Break LP":
                c = GLASS_BREAK_LP;
                break;
            case "LongLife DWS":
                c = LL_DWS;
                break;
            case "MEMS Tilt":
                c = MEMS_TILT;
                break;
            case "8 Zone":
                c = EIGHT_ZONE;
                break;
            case "Repeater":
                c = REPEATER;
                break;
            case "Keyfob":
                c = KEYFOB;
                break;
            case "PINPad":
                c = PINPAD;
                break;
            case "Keyfob - 5 Button":
                c = KEYFOB_5_BTN;
                break;
            case "Wireless Siren Indoor - PS":
                c = WIRELESS_SIREN_INDOOR;
                break;
            case "Wireless Siren Outdoor - PS":
                c = WIRELESS_SIREN_OUTDOOR;
                break;
            case "Honeywell Sensor":
                c = HONEYWELL_SENSOR;
                break;
            case  "Unknown":
                c = UNKNOWN;
                break;
            default:
                c = UNKNOWN;
        }

        return c;
    }

    /**
     * Same as the four-argument form with isSimon1 false.
     */
    public static int getIconResourceId(Component component, int inputTypeByteCode, boolean isDetected) {
        return getIconResourceId(component, inputTypeByteCode, isDetected, false);
    }

    /**
     * Picks a drawable for a component's state. Two-state types choose by isDetected, fixed types
     * ignore it, and the temperature and flood types choose by input byte code. Components with no
     * case, which are the two PS sirens, HONEYWELL_SENSOR and UNKNOWN, keep the door_closed
     * starting value.
     */
    public static int getIconResourceId(Component component, int inputTypeByteCode, boolean isDetected, boolean isSimon1) {
        int resourceId = R.drawable.door_closed;

        // A switch on a null enum throws NullPointerException, so component must be non-null.
        switch(component) {
            case DWS:
            case OUTDOOR_DWS:
            case MICRO:
            case GENERIC:
            case LL_DWS:
            case EIGHT_ZONE:
                resourceId = isDetected ? R.drawable.door_open : R.drawable.door_closed;
                break;
            case PIR:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case ECOLINK_PIR:
            case OPTEX_360_PIR:
                resourceId = isDetected ? R.drawable.motion : R.drawable.no_motion;
                break;
            case PENDANT_PANIC:
            case ECOLINK_PANIC:
                resourceId = R.drawable.panic;
                break;
            case TILT:
            case MEMS_TILT:
                resourceId = isDetected ? R.drawable.tilted : R.drawable.not_tilted;
                break;
            case SMOKE:
                resourceId = R.drawable.fire;
                break;
            case CO:
            case EI_CO:
                resourceId = R.drawable.carbon_mono;
                break;
            case WIRELESS_SIREN:
            case OUTDOOR_SIREN:
                resourceId = R.drawable.volume_high;
                break;
            case GLASS_BREAK:
            case GLASS_BREAK_LP:
                resourceId = isDetected ? R.drawable.glass_break : R.drawable.glass;
                break;
            case TEMPERATURE:
                // isSimon1 forces the low thermometer whatever the input. Otherwise only input 128
                // gives it, so input 16 or any other code shows the high thermometer.
                if(isSimon1 || inputTypeByteCode == 128) {
                    // low temperature
                    resourceId = R.drawable.thermometer_low;
                } else {
                    // high temperature
                    resourceId = R.drawable.thermometer_high;
                }
                break;
            case HEAT_SENSOR:
                resourceId = R.drawable.thermometer_high;
                break;
            case REPEATER:
                resourceId = R.drawable.radio_tower;
                break;
            case PINPAD:
                resourceId = R.drawable.dialpad;
                break;
            case HOME_DISASTER:
            case FLOOD_SENSOR:
                // Inputs 16 and 128 are the high and low temperature inputs. Any other code,
                // including the flood input 32, gets the water icon, which is the only branch of
                // this case that uses isDetected.
                if(inputTypeByteCode == 16) {
                    //high temperature
                    resourceId = R.drawable.thermometer_high;
                } else if(inputTypeByteCode == 128) {
                    // low temperature
                    resourceId = R.drawable.thermometer_low;
                } else {
                    // water
                    resourceId = isDetected ? R.drawable.leak : R.drawable.no_leak;
                }
                break;
            case KEYFOB:
            case KEYFOB_5_BTN:
                resourceId = R.drawable.key_chain_variant;
                break;
        }

        return resourceId;
    }

    /**
     * Icon for the not-detected state of the given input, with isSimon1 false.
     */
    public static int getIconResourceId(Component component, int inputTypeByteCode) {
        return getIconResourceId(component, inputTypeByteCode, false, false);
    }

    /**
     * Uses the component's default input, and every constant's list has one, so the call is made
     * on a non-null entry. Example: TEMPERATURE's default input is 128, giving thermometer_low;
     * FLOOD_SENSOR's is 32, giving no_leak.
     */
    public static int getIconResourceId(Component component) {
        return getIconResourceId(component, component.getDefaultInputIndex().getByteCode(), false, false);
    }

    /**
     * True only for the eleven listed contact, motion and tilt types. Every other constant returns
     * false, including GENERIC and EIGHT_ZONE, which use the same door icons.
     */
    public static boolean alwaysShowNotifications(Component c) {
        return (c == DWS
                || c == OUTDOOR_DWS
                || c == MICRO
                || c == PIR
                || c == TILT
                || c == MEMS_TILT
                || c == OPTEX_360_PIR
                || c == LL_DWS
                || c == INDOOR_PIR
                || c == OUTDOOR_PIR
                || c == ECOLINK_PIR);
    }

    /**
     * Runs once for each constant while the enum class initialises. The byte code, JSON name and
     * display string are passed on so that a type without its own input list gets a single default
     * input built from them.
     */
    Component(int byteCode, String jsonString, int stringResourceId, boolean isZone) {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mIsZone = isZone;
        mStringResourceId = stringResourceId;

        // Holds the same lock that the reader methods take before they touch the list.
        synchronized (mLock) {
            populateInputIndices(byteCode, jsonString, stringResourceId);
        }
    }

    /**
     * Fills mInputIndices from the byte code. Each case adds the type's inputs with their input
     * byte codes, JSON names and display strings, and marks exactly one as default. Some codes
     * share a list: 0 and 18, 4 and 23, and 13, 14 and 17. Input codes such as 16, 32, 128 and 256
     * are the values later passed in as inputTypeByteCode and matched by getInputIndexByByteCode.
     */
    private void populateInputIndices(int byteCode, String jsonString, int stringResourceId) {
        switch (byteCode) {
            case 0:
            case 18:
                /* DWS, OUTDOOR_DWS */
                mInputIndices.add(new InputIndex(32, "Reed", R.string.reed, true));
                mInputIndices.add(new InputIndex(128, "External Input 1", R.string.external_input_1));
                mInputIndices.add(new InputIndex(16, "External Input 2", R.string.external_input_2));
                break;
            case 1:
                /* MICRO */
                mInputIndices.add(new InputIndex(32, "Reed/External", R.string.reed_external, true));
                break;
            case 2:
                /* PIR */
                mInputIndices.add(new InputIndex(128, "External Input", R.string.external_input));
                mInputIndices.add(new InputIndex(256, "Motion", R.string.motion, true));
                break;
            case 3:
                /* PENDANT PANIC */
                mInputIndices.add(new InputIndex(256, "Panic", R.string.panic, true));
                break;
            case 4:
            case 23:
                /* TILT, MEMS TILT */
                mInputIndices.add(new InputIndex(32, "Tilt Detected", R.string.tilt, true));
                break;
            case 5:
                /* SMOKE */
                mInputIndices.add(new InputIndex(160, "Smoke/Heat Detected", R.string.smoke_heat, true));
                break;
            case 6:
                /* CO */
                mInputIndices.add(new InputIndex(32, "CO Detected", R.string.co, true));
                break;
            case 7:
                /* GENERIC */
                mInputIndices.add(new InputIndex(32, "Primary Alarm", R.string.primary_alarm, true));
                mInputIndices.add(new InputIndex(256, "Momentary Alarm", R.string.momentary_alarm));
                mInputIndices.add(new InputIndex(128, "Secondary Input 1", R.string.secondary_input_1));
                mInputIndices.add(new InputIndex(16, "Secondary Input 2", R.string.secondary_input_2));
                break;
            case 9:
                /* GLASS BREAK */
                mInputIndices.add(new InputIndex(16, "External Input 1", R.string.external_input_1));
                mInputIndices.add(new InputIndex(32, "Reed Switch", R.string.reed_switch));
                mInputIndices.add(new InputIndex(256, "Glass Break Detected", R.string.glassbreak, true));
                break;
            case 10:
                /* HOME DISASTER */
                mInputIndices.add(new InputIndex(32, "Flood", R.string.flood, true));
                mInputIndices.add(new InputIndex(128, "Low Temperature", R.string.freeze));
                break;
            case 11:
                /* TEMPERATURE */
                mInputIndices.add(new InputIndex(128, "Low Temperature", R.string.low_temperature, true));
                mInputIndices.add(new InputIndex(16, "High Temperature", R.string.high_temperature));
                break;
            case 12:
                /* FLOOD SENSOR */
                mInputIndices.add(new InputIndex(32, "Flood", R.string.flood, true));
                mInputIndices.add(new InputIndex(128, "Low Temperature", R.string.low_temperature));
                mInputIndices.add(new InputIndex(16, "High Temperature", R.string.high_temperature));
                break;
            case 13:
            case 14:
            case 17:
                /* OUTDOOR PIR, OPTEX 360 PIR, 40 INDOOR PIR */
                mInputIndices.add(new InputIndex(256, "Motion", R.string.motion, true));
                break;
            case 16:
                /* EI CO */
                mInputIndices.add(new InputIndex(32, "CO Detected", R.string.co, true));
                break;
            case 20:
                /* HEAT SENSOR */
                mInputIndices.add(new InputIndex(32, "Heat Detected", R.string.heat, true));
                break;
            case 21:
                /* GLASS BREAK LP */
                mInputIndices.add(new InputIndex(256, "Glass Break Detected", R.string.glassbreak, true));
                break;
            case 22:
                /* LL DWS */
                mInputIndices.add(new InputIndex(32, "Reed", R.string.reed, true));
                break;
            case 24:
                /* ECOLINK PIR */
                mInputIndices.add(new InputIndex(256, "Motion", R.string.motion, true));
                break;
            case 25:
                /* ECOLINK PANIC */
                mInputIndices.add(new InputIndex(256, "Single Press", R.string.single_press, true));
                mInputIndices.add(new InputIndex(512, "Double Press", R.string.double_press));
                mInputIndices.add(new InputIndex(1024, "Long Press", R.string.long_press));
                break;
            case 32:
                /* 8 ZONE */
                mInputIndices.add(new InputIndex(256, "External Input 1", R.string.external_input_1, true));
                mInputIndices.add(new InputIndex(512, "External Input 2", R.string.external_input_2));
                mInputIndices.add(new InputIndex(1024, "External Input 3", R.string.external_input_3));
                mInputIndices.add(new InputIndex(2048, "External Input 4", R.string.external_input_4));
                mInputIndices.add(new InputIndex(4096, "External Input 5", R.string.external_input_5));
                mInputIndices.add(new InputIndex(8192, "External Input 6", R.string.external_input_6));
                mInputIndices.add(new InputIndex(16384, "External Input 7", R.string.external_input_7));
                mInputIndices.add(new InputIndex(32768, "External Input 8", R.string.external_input_8));
                break;
            case 254:
                /* HONEYWELL SENSOR */
                mInputIndices.add(new InputIndex(128, "Loop 1 Input", R.string.loop_1_input));
                // For HONEYWELL_SENSOR the default is Loop 2 (32), not Loop 1.
                mInputIndices.add(new InputIndex(32, "Loop 2 Input", R.string.loop_2_input, true));
                mInputIndices.add(new InputIndex(16, "Loop 3 Input", R.string.loop_3_input));
                break;
            default:
                /* all other types have a single default input matching the component itself */
                mInputIndices.add(new InputIndex(byteCode, jsonString, stringResourceId, true));
                break;
        }

        // A list with one entry already holds only its default, so sorting is skipped.
        if(mInputIndices.size() > 1) {
            // default input first, then by JSON name
            mInputIndices.sort((o1, o2) -> {
                // The key puts the negated default flag before the name: the default gets
                // "false_..." and the others "true_...", and because "f" sorts before "t" the
                // default comes first, then the rest by name. Example for GENERIC: Primary Alarm,
                // Momentary Alarm, Secondary Input 1, Secondary Input 2.
                String a = (!o1.isDefault() + "_" + o1.getJsonString());
                String b = (!o2.isDefault() + "_" + o2.getJsonString());
                return a.compareTo(b);
            });
        }
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    /**
     * After construction the default entry sits at index 0, so the loop normally returns on its
     * first step. null comes back only from a list with no default entry, and none of the built
     * lists lacks one.
     */
    public InputIndex getDefaultInputIndex() {
        synchronized (mLock) {
            for(InputIndex i : mInputIndices) {
                if(i.isDefault()) return i;
            }

            return null;
        }
    }

    /**
     * Chooses the label resource for a zone's state. TILT and MEMS_TILT use the open/closed labels
     * of the contact types. Constants with no case (the four sirens, ECOLINK_PANIC, PINPAD, both
     * keyfobs, HONEYWELL_SENSOR and UNKNOWN) keep the starting R.string.open. REPEATER returns 0,
     * which is never a valid Android resource id.
     */
    public int getDetectionStringResourceId(int inputTypeByteCode, boolean isDetected, boolean isSimon1) {
        int stringResourceId = R.string.open;

        switch(this) {
            case DWS:
            case OUTDOOR_DWS:
            case MICRO:
            case TILT:
            case MEMS_TILT:
            case GENERIC:
            case LL_DWS:
            case EIGHT_ZONE:
                stringResourceId = isDetected ? R.string.open : R.string.closed;
                break;
            case PENDANT_PANIC:
                stringResourceId = isDetected ? R.string.zone_panic_detected :
                        R.string.zone_no_panic_detected;
                break;
            case PIR:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case ECOLINK_PIR:
            case OPTEX_360_PIR:
                stringResourceId = isDetected ? R.string.zone_motion_detected :
                        R.string.zone_no_motion_detected;
                break;
            case SMOKE:
                stringResourceId = isDetected ? R.string.zone_smoke_detected :
                        R.string.zone_no_smoke_detected;
                break;
            case CO:
            case EI_CO:
                stringResourceId = isDetected ? R.string.zone_co_detected :
                        R.string.zone_no_co_detected;
                break;
            case HOME_DISASTER:
            case FLOOD_SENSOR:
                // Inputs 16 and 128 select the high and low temperature labels. Every other code,
                // including the flood input 32, gives the water labels, the same split the icon
                // method uses for these types.
                if(inputTypeByteCode == 16) {
                    //high temperature
                    stringResourceId = isDetected ? R.string.zone_hi_temp_detected :
                            R.string.zone_no_hi_temp_detected;
                } else if(inputTypeByteCode == 128) {
                    // low temperature
                    stringResourceId = isDetected ? R.string.zone_low_temp_detected :
                            R.string.zone_no_low_temp_detected;
                } else {
                    // water
                    stringResourceId = isDetected ? R.string.zone_water_detected :
                            R.string.zone_no_water_detected;
                }
                break;
            case GLASS_BREAK:
            case GLASS_BREAK_LP:
                stringResourceId = isDetected ? R.string.zone_shatter_detected :
                        R.string.zone_no_shatter_detected;
                break;
            case TEMPERATURE:
                // As with the icon, isSimon1 forces the low-temperature labels.
                if(isSimon1 || inputTypeByteCode == 128) {
                    // low temperature
                    stringResourceId = isDetected ? R.string.zone_low_temp_detected :
                            R.string.zone_no_low_temp_detected;
                } else {
                    // high temperature
                    stringResourceId = isDetected ? R.string.zone_hi_temp_detected :
                            R.string.zone_no_hi_temp_detected;
                }
                break;
            case HEAT_SENSOR:
                stringResourceId = isDetected ? R.string.zone_hi_temp_detected :
                        R.string.zone_no_hi_temp_detected;
                break;
            case REPEATER:
                stringResourceId = 0;
                break;
        }

        return stringResourceId;
    }

    /**
     * Gets the display value from the data provided.  Currently used for flood sensor temperature and co devices.
     *
     * @param context context
     * @param deviceDataValue - the data string associated with the device.  if the string is present then parse it
     *                        otherwise the value in the data byte will be used
     * @param dataByte - data byte value returned from device
     * @return - formatted display value, or null
     */
    public String getDeviceDataString(Context context, String deviceDataValue, int dataByte) {
        // Only FLOOD_SENSOR and EI_CO produce text; other constants leave the switch and return
        // null. Each case reads the JSON string unless it is empty or exactly "{}". A JSON parse
        // failure also ends in null rather than a fallback to the data byte.
        switch (this) {
            case FLOOD_SENSOR:
                // Read once so the byte path and the JSON path format in the same unit.
                boolean isCelsius = Persistence.getUseCelsius();
                // by default if there is no string JSON then parse the byte in the message
                if (TextUtils.isEmpty(deviceDataValue) || deviceDataValue.equals("{}")) {
                    // subtract 256 to recover negative signed byte values
                    int value = dataByte > 127 ? dataByte - 256 : dataByte;
                    if (isCelsius) {
                        return context.getString(R.string.degrees_c, String.valueOf(value));
                    } else {
                        // Fahrenheit conversion from Celsius
                        int fValue = (int) Math.round(value * (9.0/5.0)) + 32;
                        return context.getString(R.string.degrees_f, String.valueOf(fValue));
                    }
                }

                // otherwise, parse the string provided with the value always being Celsius
                try {
                    JSONObject json = new JSONObject(deviceDataValue);
                    // optInt returns 0 when the key is missing or cannot be read as a number, so
                    // such an object shows 0 degrees instead of failing.
                    int tempVal = json.optInt("value");
                    if (isCelsius) {
                        return context.getString(R.string.degrees_c, String.valueOf(tempVal));
                    } else {
                        // Fahrenheit conversion from Celsius
                        int fValue = (int) Math.round(tempVal * (9.0/5.0)) + 32;
                        return context.getString(R.string.degrees_f, String.valueOf(fValue));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // This break leaves the whole switch, not just the case, so a bad FLOOD_SENSOR
                    // string does not fall into EI_CO and the method returns null.
                    break;
                }
            case EI_CO:
                if (TextUtils.isEmpty(deviceDataValue) || deviceDataValue.equals("{}")) {
                    // Byte readings above 248 are shown as the capped modifier text with 248
                    // instead of the raw number. For example, 249 and 255 both format with 248,
                    // while 248 itself comes back as "248".
                    if (dataByte > 248) {
                        return context.getString(R.string.zone_co_modifier, 248);
                    } else {
                        return String.valueOf(dataByte);
                    }
                }

                // JSON data format
                try {
                    JSONObject dataJson = new JSONObject(deviceDataValue);
                    int coMaxLevel = dataJson.optInt("value");
                    // A missing modifier defaults to the empty string, so the equals check below
                    // never gets null.
                    String coModifier = dataJson.optString("modifier", "");

                    // User friendly display for hub value > 248
                    if (coModifier.equals(">")) {
                        // With the ">" modifier the capped 248 text is shown and value is ignored,
                        // the same cap the byte path applies.
                        return context.getString(R.string.zone_co_modifier, 248);
                    } else {
                        return String.valueOf(coMaxLevel);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    // As in the flood case, this break ends the switch and leads to the null
                    // return.
                    break;
                }
        }

       return null;
    }

    /**
     * Linear search for the input with the given input byte code; it returns the first match or
     * null. Example: PIR with 128 gives External Input, and with 32 gives null because PIR has no
     * such input.
     */
    public InputIndex getInputIndexByByteCode(int byteCode) {
        synchronized (mLock) {
            for(InputIndex i : mInputIndices) {
                if(i.getByteCode() == byteCode) return i;
            }

            return null;
        }
    }

    /**
     * Returns this constant's own list, not a copy, so the lock covers only fetching the
     * reference. Any change made through the returned list is seen by every later lookup on this
     * constant for the rest of the process.
     */
    public ArrayList<InputIndex> getInputIndices() {
        synchronized (mLock) {
            return mInputIndices;
        }
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }

    /**
     * Set in the declaration: false for the four sirens, PINPAD, REPEATER, both keyfobs and
     * UNKNOWN, and true for every other constant.
     */
    public boolean isZone() {
        return mIsZone;
    }

    /**
     * One selectable input of a component: its input byte code, JSON name, display string and
     * whether it is the component's default. All fields are final. Both constructors are
     * package-private, and populateInputIndices is where the component lists create their
     * instances.
     */
    public static class InputIndex implements Mapable, Displayable {

        private final int mByteCode;
        private final String mJsonString;
        private final int mStringResourceId;
        private final boolean mIsDefault;

        InputIndex(int byteCode, String jsonString, int stringResourceId, boolean isDefault) {
            mByteCode = byteCode;
            mJsonString = jsonString;
            mStringResourceId = stringResourceId;
            mIsDefault = isDefault;
        }

        /**
         * Creates a non-default input. Each component list has exactly one entry built with the
         * four-argument form and true.
         */
        InputIndex(int byteCode, String jsonString, int stringResourceId) {
            this(byteCode, jsonString, stringResourceId, false);
        }

        @Override
        public int getByteCode() {
            return mByteCode;
        }

        @Override
        public String getJsonString() {
            return mJsonString;
        }

        @Override
        public int getStringResourceId() {
            return mStringResourceId;
        }

        public boolean isDefault() {
            return mIsDefault;
        }
    }
}
