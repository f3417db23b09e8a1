/*
 * Lists every action a scene can run, each with the sceneActionType it is sent by, an icon, a
 * label and the SceneMemberValueType that says what its data holds. Pickers show the icon and
 * label through SceneMember, and the value type selects how the action's data is read or edited.
 * getFromValue turns a received type name back into a constant.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

import static com.telvilix.enums.helix.SceneMemberValueType.*;

/**
 * Scene actions, by their sceneActionType. Z-Wave actions start with "zw".
 */
public enum SceneAction implements SceneMember {
    /**
     * Actions that share a value type, such as the ZW_NODE_ID ones, hold the same kind of data;
     * only the type name tells lock from unlock or on from off.
     */
    ARMING_LEVEL("armingLevel", R.drawable.arm, R.string.scene_arming_level, ARM_LEVEL),
    PLAY_SOUND("playSound", R.drawable.volume_high, R.string.scene_play_sound, SOUND_TYPE),
    ACTIVATE_SCENE("activateScene", android.R.drawable.ic_media_play, R.string.scene, SCENE_NUMBER),
    ZW_BARRIER_OPEN("zwBarrierOpen", R.drawable.gate_open, R.string.scene_open_door, ZW_NODE_ID),
    ZW_BARRIER_CLOSE("zwBarrierClose", R.drawable.gate, R.string.scene_close_door, ZW_NODE_ID),
    ZW_LOCK("zwLock", android.R.drawable.ic_lock_lock, R.string.lock, ZW_NODE_ID),
    ZW_UNLOCK("zwUnlock", android.R.drawable.ic_lock_lock, R.string.scene_unlock, ZW_NODE_ID),
    ZW_SWITCH_ON("zwSwitchOn", android.R.drawable.ic_lock_power_off, R.string.scene_turn_on, ZW_NODE_ID),
    ZW_SWITCH_OFF("zwSwitchOff", android.R.drawable.ic_lock_power_off, R.string.scene_turn_off, ZW_NODE_ID),
    ZW_SWITCH_MOMENTARY("zwSwitchMomentary", android.R.drawable.ic_lock_power_off, R.string.scene_momentary, ZW_SWITCH_MOM),
    ZW_SWITCH_LEVEL("zwSwitchLevel", android.R.drawable.ic_lock_power_off, R.string.scene_set_level, ZW_SW_LVL),
    ZW_SWITCH_LEVEL_TIMED("zwSwitchLevelTimed", android.R.drawable.ic_lock_power_off, R.string.scene_set_level_timed, ZW_SW_LVL_TIMED),
    ZW_SWITCH_LEVEL_CHANGE("zwSwitchLevelChange", android.R.drawable.ic_lock_power_off, R.string.scene_change_level, ZW_SW_LVL_CHANGE),
    ZW_THERMOSTAT_MODE("zwThermostatMode", R.drawable.thermometer_high, R.string.scene_thermostat_mode, ZW_TSTAT_MODE),
    ZW_THERMOSTAT_FAN_MODE("zwThermostatFanMode", R.drawable.thermometer_high, R.string.scene_fan_mode, ZW_TSTAT_FAN_MODE),
    ZW_THERMOSTAT_SETBACK("zwThermostatSetback", R.drawable.thermometer_low, R.string.scene_setback, ZW_TSTAT_SETBACK),
    ZW_THERMOSTAT_RESTORE("zwThermostatRestore", R.drawable.thermometer_high, R.string.scene_restore, ZW_TSTAT_RESTORE);

    /**
     * This is never null for any constant, so getFromValue can call equals on it directly.
     */
    private final String mJsonString;
    private final int mIconId;
    private final int mStringId;
    private final SceneMemberValueType mValueType;

    /**
     * Returns null for an unknown type.
     */
    public static SceneAction getFromValue(String value) {
        // Names such as "armingLevel" and "zwSwitchOn" also appear in SceneTrigger, so which enum
        // to look in depends on whether the name came from an action or a trigger; for example,
        // "zwLock" gives ZW_LOCK here.
        for (SceneAction action : values()) {
            if (action.mJsonString.equals(value)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Icons come both from the app's drawables and from the platform's android.R.drawable set.
     */
    SceneAction(String jsonString, int iconId, int stringId, SceneMemberValueType valueType) {
        mJsonString = jsonString;
        mIconId = iconId;
        mStringId = stringId;
        mValueType = valueType;
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getStringId() {
        return mStringId;
    }

    @Override
    public SceneMemberValueType getSceneMemberValueType() {
        return mValueType;
    }
}
