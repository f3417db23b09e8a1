/*
 * Models the arming levels of a panel partition, and each shared enum constant holds display
 * resources, a hidden flag and four arming options that change at run time. configureArmingNames
 * first hides every level and then renames and shows the levels named in its JSON.
 * setAvailableOptions clears the four option flags and then refills them. Both write to the
 * constants themselves, so every caller in the process sees the result until the next call.
 * getCurrentArmingLevel reads a partition's stored level through the content provider, and the
 * getFromValue overloads turn byte codes and names into constants.
 */
package com.telvilix.enums.helix;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixesTable;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The constructor values are only defaults, because configureArmingNames reassigns the name,
 * string resources and hidden flag through setJsonString. LEVEL_0, and the permission slot of ANY,
 * hold 0 in place of a resource id.
 */
public enum ArmingLevel implements Mapable, Displayable {
    LEVEL_0(0x00, "unknown", 0, 0, 0, 0, true),
    LEVEL_1(0x01, "level1", R.string.disarmed, R.string.disarm, R.string.disarm, R.string.can_disarm, false),
    LEVEL_2(0x02, "level2", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, false),
    LEVEL_3(0x03, "level3", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
    LEVEL_4(0x04, "level4", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
    LEVEL_5(0x05, "level5", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
    LEVEL_6(0x06, "level6", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
    LEVEL_7(0x07, "level7", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
    LEVEL_8(0x08, "level8", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
    ANY(0xFF, "any", R.string.any_change, R.string.any_change, R.string.any_change, 0, false);

    // Options
    private boolean mArmSilent;
    /**
     * Like mArmSilent, these flags are never set by the constructor; setAvailableOptions clears
     * all four on every level and then sets them from its JSON.
     */
    private boolean mForceArm;
    private boolean mNoDelay;
    private boolean mSilentProtest;

    private final int mByteCode;
    /**
     * This is not final, because setJsonString replaces it, together with the four string resource
     * ids below, when configureArmingNames applies a name.
     */
    private String mJsonString;
    private int mStringResourceId;
    private int mActionStringResourceId;
    private int mButtonStringResourceId;
    private int mPermissionStringResourceId;
    /**
     * The constructor never sets this, so it stays 0 until setJsonString matches a name that
     * carries an icon.
     */
    private int mIconResourceId;
    private boolean mShouldHide;

    /**
     * Levels not named in armingNamesJson stay hidden, and if either argument is null or empty,
     * every level stays hidden. Keys of the names object are looked up in the enables object,
     * while its values choose the level and its display. For example, names {"level2":"stay"} with
     * enables {} gives LEVEL_2 the stay resources and shows it, whereas enables {"level2":false}
     * hides it. A parse error ends the loop, so levels done so far keep their settings and the
     * rest stay hidden.
     */
    public static void configureArmingNames(String armingNamesJson, String armingEnablesJson) {
        // First treat all as disabled
        for (ArmingLevel armingLevel : ArmingLevel.values()) {
            armingLevel.setShouldHide(true);
        }

        if (!TextUtils.isEmpty(armingNamesJson) && !TextUtils.isEmpty(armingEnablesJson)) {
            try {
                JSONObject armingNames = new JSONObject(armingNamesJson);
                JSONObject armingEnables = new JSONObject(armingEnablesJson);
                Iterator<String> armingKeys = armingNames.keys();
                while (armingKeys.hasNext()) {
                    String armingName = armingKeys.next();
                    String armingValue = armingNames.optString(armingName);

                    // Set the name based on JSON string
                    ArmingLevel armingLevel = getFromValue(armingValue);
                    armingLevel.setJsonString(armingValue);

                    // Levels missing from the enables object count as enabled
                    boolean isEnabled = armingEnables.optBoolean(armingName, true);
                    // setJsonString has just cleared the flag for a known name and set it for an
                    // unknown one, so the level ends hidden when its name is unknown or its key is
                    // disabled.
                    armingLevel.setShouldHide(armingLevel.shouldHide() || !isEnabled);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getCurrentArmingLevel(String unitId) {
        // Reads partition index 0 of the unit.
        return getCurrentArmingLevel(unitId, 0);
    }

    /**
     * Returns the name of the partition's current level from its arming_level_names object.
     * Example: level 3 with {"level3":"night"} gives "night", and without that key "level3".
     * Falls back to "disarm" when there is no row or the object fails to parse.
     */
    public static String getCurrentArmingLevel(String unitId, int index) {
        String currentLevel = "disarm";
        int level = 0;

        ContentResolver cr = App.getInstance().getContentResolver();
        // The selection filters alias A by the unit id and alias B by the partition index, and
        // only the first returned row is read.
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, "join_partitions");
        Cursor cursor = cr.query(uri, null,
                "A.device_id_fkey = ? AND B.partition_index = ?", new String[]{ unitId, String.valueOf(index) },
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                level = cursor.getInt(cursor.getColumnIndexOrThrow("arming_level"));
                String partitionArmingAllowed = cursor.getString(cursor.getColumnIndexOrThrow("arming_level_names"));

                try {
                    // Stored as {"levelN": name}; a level left out keeps its default name "levelN".
                    currentLevel = new JSONObject(partitionArmingAllowed).optString("level" + level, "level" + level);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }

        return currentLevel;
    }

    public static ArmingLevel getFromValue(int value) {
        // Any byte code other than 0x00 to 0x08 and 0xFF, e.g. 0x09, gives LEVEL_1 rather than
        // null.
        return switch (value) {
            case 0x00 -> LEVEL_0;
            case 0x01 -> LEVEL_1;
            case 0x02 -> LEVEL_2;
            case 0x03 -> LEVEL_3;
            case 0x04 -> LEVEL_4;
            case 0x05 -> LEVEL_5;
            case 0x06 -> LEVEL_6;
            case 0x07 -> LEVEL_7;
            case 0x08 -> LEVEL_8;
            case 0xFF -> ANY;
            default -> LEVEL_1;
        };
    }

    public static ArmingLevel getFromValue(String value) {
        // Several names share a level. For example, "stay" and "arm" both give LEVEL_2, and
        // "disarm", "level1", null, empty and any unknown name all give LEVEL_1.
        if (TextUtils.isEmpty(value)) {
            return LEVEL_1;
        }

        return switch (value) {
            case "level0", "unknown" -> LEVEL_0;
            case "level2", "arm", "stay" -> LEVEL_2;
            case "level3", "night", "motion" -> LEVEL_3;
            case "level4", "away" -> LEVEL_4;
            case "level5", "allOff" -> LEVEL_5;
            case "level6" -> LEVEL_6;
            case "level7" -> LEVEL_7;
            case "level8" -> LEVEL_8;
            case "any" -> ANY;
            default -> LEVEL_1;
        };
    }

    public static boolean isAllowed(String level) {
        // This checks exact, case-sensitive membership in a fixed list. "any" is not in the list,
        // so it gives false even though getFromValue accepts it, and null also gives false.
        return Arrays.asList("disarm,arm,stay,away,night,motion,allOff,level0,level1,level2,level3,level4,level5,level6,level7,level8,unknown".split(",")).contains(level);
    }

    /**
     * Keys are level names resolved by getFromValue, and values are objects of booleans. For
     * example, {"away":{"forceArm":true}} sets only LEVEL_4's force-arm flag. An unknown key
     * resolves to LEVEL_1, a value that is not an object is skipped, and a missing boolean reads
     * as false. Empty input leaves every flag cleared.
     */
    public static void setAvailableOptions(String optionsJson) {
        // First wipe existing data
        for (ArmingLevel armingLevel : ArmingLevel.values()) {
            armingLevel.mArmSilent = false;
            armingLevel.mForceArm = false;
            armingLevel.mNoDelay = false;
            armingLevel.mSilentProtest = false;
        }

        if (TextUtils.isEmpty(optionsJson)) {
            return;
        }

        try {
            JSONObject options = new JSONObject(optionsJson);
            Iterator<String> optionKeys = options.keys();
            while (optionKeys.hasNext()) {
                String optionKey = optionKeys.next();
                ArmingLevel armingLevel = getFromValue(optionKey);
                if (armingLevel == null) {
                    continue;
                }

                JSONObject optionsValues = options.optJSONObject(optionKey);
                if (optionsValues == null) {
                    continue;
                }

                armingLevel.mArmSilent = optionsValues.optBoolean("armSilent");
                armingLevel.mForceArm = optionsValues.optBoolean("forceArm");
                // The JSON key is noEntryDelay, while the flag is read back through allowsNoDelay.
                armingLevel.mNoDelay = optionsValues.optBoolean("noEntryDelay");
                armingLevel.mSilentProtest = optionsValues.optBoolean("silentProtest");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*package*/ ArmingLevel(int byteCode, String jsonString, int stringResourceId, int actionStringResourceId,
                            int buttonStringResourceId, int permissionStringResourceId, boolean shouldHide) {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
        mActionStringResourceId = actionStringResourceId;
        mButtonStringResourceId = buttonStringResourceId;
        mPermissionStringResourceId = permissionStringResourceId;
        mShouldHide = shouldHide;
    }

    public boolean allowsArmSilent() {
        return mArmSilent;
    }

    public boolean allowsForceArm() {
        return mForceArm;
    }

    public boolean allowsNoDelay() {
        return mNoDelay;
    }

    public boolean allowsSilentProtest() {
        return mSilentProtest;
    }

    public int getActionStringResourceId() {
        return mActionStringResourceId;
    }

    public int getButtonStringResourceId() {
        return mButtonStringResourceId;
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    public int getIconResourceId() {
        return mIconResourceId;
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }

    public int getPermissionStringResourceId() {
        return mPermissionStringResourceId;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }

    /**
     * Empty input changes nothing. Each known name overwrites the string resources and shown
     * state, so one level can display as stay on one panel and night on another. An unrecognised
     * name such as "level6" keeps the current resources and only hides the level.
     */
    private void setJsonString(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }

        switch (jsonString) {
            case "disarm":
                mJsonString = jsonString;
                mStringResourceId = R.string.disarmed;
                mActionStringResourceId = R.string.disarm;
                mButtonStringResourceId = R.string.disarm;
                mPermissionStringResourceId = R.string.can_disarm;
                mIconResourceId = R.drawable.disarm;
                mShouldHide = false;
                break;
            case "arm":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed;
                mActionStringResourceId = R.string.arm;
                mButtonStringResourceId = R.string.arm;
                mPermissionStringResourceId = R.string.can_arm;
                mIconResourceId = R.drawable.arm;
                mShouldHide = false;
                break;
            case "stay":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed_stay;
                mActionStringResourceId = R.string.arm_stay_action;
                mButtonStringResourceId = R.string.arm_stay;
                mPermissionStringResourceId = R.string.can_arm_stay;
                mIconResourceId = R.drawable.stay;
                mShouldHide = false;
                break;
            case "away":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed_away;
                mActionStringResourceId = R.string.arm_away_action;
                mButtonStringResourceId = R.string.arm_away;
                mPermissionStringResourceId = R.string.can_arm_away;
                mIconResourceId = R.drawable.away;
                mShouldHide = false;
                break;
            case "night":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed_night;
                mActionStringResourceId = R.string.arm_night_action;
                mButtonStringResourceId = R.string.arm_night;
                mPermissionStringResourceId = R.string.can_arm_night;
                mIconResourceId = R.drawable.night;
                mShouldHide = false;
                break;
            case "motion":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed_motion;
                mActionStringResourceId = R.string.arm_motion_action;
                mButtonStringResourceId = R.string.arm_motion;
                mPermissionStringResourceId = R.string.can_arm_motion;
                mIconResourceId = R.drawable.motion_arm;
                mShouldHide = false;
                break;
            // No icon is set here, so the level keeps its current icon id, which is 0 unless an
            // earlier call set one.
            case "allOff":
                mJsonString = jsonString;
                mStringResourceId = R.string.disarmed_all_off;
                mActionStringResourceId = R.string.all_off;
                mButtonStringResourceId = R.string.all_off;
                mPermissionStringResourceId = R.string.can_arm_alloff;
                mShouldHide = false;
                break;
            // This branch leaves both the permission resource and the icon as they were.
            case "any":
                mJsonString = jsonString;
                mStringResourceId = R.string.any_change;
                mActionStringResourceId = R.string.any_change;
                mButtonStringResourceId = R.string.any_change;
                mShouldHide = false;
                break;
            default:
                mShouldHide = true;
                break;
        }
    }

    /**
     * A later configureArmingNames call sets this flag again on every level.
     */
    public void setShouldHide(boolean shouldHide) {
        mShouldHide = shouldHide;
    }

    public boolean shouldHide() {
        return mShouldHide;
    }
}
