/*
 * Lists every event or state a scene can start on or test, each with the sceneTriggerType it is
 * sent by, an icon, a label and the SceneMemberValueType that decides what its data holds. The
 * entries fall into groups: arming and alarms, keypad and keyfob buttons, zone events, clock and
 * sun times, and Z-Wave device states. getFromValue turns a received type name back into a
 * constant, scanning in declaration order.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

import static com.telvilix.enums.helix.SceneMemberValueType.*;

/**
 * Scene triggers and conditions, by their sceneTriggerType. Z-Wave triggers start with "zw".
 * ZW_SWITCH_ON_TIMED and ZW_SWITCH_OFF_TIMED are picker entries only: "_fake" is dropped before
 * sending and data.level tells them apart, so the panel reports them as ZW_SWITCH_ON_OFF_TIMED.
 */
public enum SceneTrigger implements SceneMember {
    ARMING_LEVEL("armingLevel", R.drawable.arm, R.string.scene_arming_level, ARM_LEVEL),
    ALARM("alarm", R.drawable.shield_alert, R.string.zone_alarm, ALARM_TYPE),
    /**
     * USER_CODE is sent as "accessCode"; constant names and JSON names differ in places, so
     * lookups must use the JSON name.
     */
    USER_CODE("accessCode", R.drawable.dialpad, R.string.scene_access_code, ACCESS_CODE),
    SYSTEM_TROUBLE("systemTrouble", R.drawable.shield_alert, R.string.troubles, SYS_TROUBLE),
    /**
     * Button triggers differ only by device: keyfob data holds a KeyFobButton name, while pinpad
     * and keypad data hold MobDevButton values.
     */
    KEYFOB_BUTTON("keyfobButton", R.drawable.key_chain_variant, R.string.keyfob, KEYFOB),
    PINPAD_BUTTON("pinpadButton", R.drawable.dialpad, R.string.pinpad, PINPAD),
    HELIPAD_BUTTON("helipadButton", R.drawable.dialpad, R.string.scene_keypad_button, HELIPAD),
    HELITOUCH_SCENE("helitouchScene", R.drawable.tablet_dashboard, R.string.scene_touchpad_scene, HELITOUCH),
    ZONE_ALARM("zoneAlarm", R.drawable.shield_alert, R.string.scene_zone_alarm, ZONE_NUMBER),
    /**
     * ZONE_OPEN and ZONE_CLOSED share one value type, as do the ABOVE and BELOW switch level pairs
     * and ZW_LOCKED and ZW_UNLOCKED; their data has the same shape, and only the type name tells
     * the events apart.
     */
    ZONE_OPEN("zoneOpen", R.drawable.door_open, R.string.scene_zone_open, ZONE_OPEN_CLOSE),
    ZONE_CLOSED("zoneClosed", R.drawable.door_closed, R.string.scene_zone_closed, ZONE_OPEN_CLOSE),
    MOTION_DETECTED("zoneMotion", R.drawable.motion, R.string.scene_zone_motion, ZONE_MOTION),
    INACTIVITY("zoneInactive", R.drawable.no_motion, R.string.scene_zone_inactive, ZONE_INACTIVE),
    ZONE_TEMPERATURE("zoneTemperature", R.drawable.thermometer_high, R.string.zone_temperature, ZONE_TEMP),
    ZONE_HUMIDITY("zoneHumidity", R.drawable.leak, R.string.scene_humidity, ZONE_HUMID),
    /**
     * Every clock and sun trigger has its own value type, so each one can carry data of a
     * different shape.
     */
    DAILY("timeDaily", android.R.drawable.ic_lock_idle_alarm, R.string.scene_time_daily, TIME_DAILY),
    WEEKLY("timeWeekly", android.R.drawable.ic_lock_idle_alarm, R.string.scene_time_weekly, TIME_WEEKLY),
    MONTHLY("timeMonthly", android.R.drawable.ic_lock_idle_alarm, R.string.scene_time_monthly, TIME_MONTHLY),
    YEARLY("timeYearly", android.R.drawable.ic_lock_idle_alarm, R.string.scene_time_yearly, TIME_YEARLY),
    BETWEEN_TIMES("timeFrame", android.R.drawable.ic_lock_idle_alarm, R.string.scene_time_frame, TIME_FRAME),
    BEFORE_TIME("timeBefore", android.R.drawable.ic_lock_idle_alarm, R.string.scene_time_before, TIME_BEFORE),
    AFTER_TIME("timeAfter", android.R.drawable.ic_lock_idle_alarm, R.string.scene_time_after, TIME_AFTER),
    SUNRISE("sunrise", android.R.drawable.ic_menu_compass, R.string.scene_sunrise, TIME_SUNRISE),
    SUNSET("sunset", android.R.drawable.ic_menu_compass, R.string.scene_sunset, TIME_SUNSET),
    BEFORE_SUNRISE("beforeSunrise", android.R.drawable.ic_menu_compass, R.string.scene_before_sunrise, TIME_BEFORE_SUNRISE),
    AFTER_SUNRISE("afterSunrise", android.R.drawable.ic_menu_compass, R.string.scene_after_sunrise, TIME_AFTER_SUNRISE),
    BEFORE_SUNSET("beforeSunset", android.R.drawable.ic_menu_compass, R.string.scene_before_sunset, TIME_BEFORE_SUNSET),
    AFTER_SUNSET("afterSunset", android.R.drawable.ic_menu_compass, R.string.scene_after_sunset, TIME_AFTER_SUNSET),
    ZW_DEVICE_ALARM("zwAlarm", R.drawable.shield_alert, R.string.scene_device_alarm, ZW_ALARM),
    ZW_BATTERY_LOW("zwBatteryLow", android.R.drawable.ic_lock_idle_low_battery, R.string.scene_low_battery, ZW_BATT_LO),
    /**
     * ZW_HUMIDITY and ZW_TEMPERATURE show the same icon and label as ZONE_HUMIDITY and
     * ZONE_TEMPERATURE, so only the type name tells a Z-Wave sensor from a zone.
     */
    ZW_HUMIDITY("zwHumidity", R.drawable.leak, R.string.scene_humidity, ZW_HUMID),
    ZW_TEMPERATURE("zwTemperature", R.drawable.thermometer_high, R.string.zone_temperature, ZW_TEMP),
    ZW_LOCKED("zwLocked", android.R.drawable.ic_lock_lock, R.string.scene_locked, ZW_LOCK),
    ZW_UNLOCKED("zwUnlocked", android.R.drawable.ic_lock_lock, R.string.scene_unlocked, ZW_LOCK),
    /**
     * zwBarrierOpen, zwSwitchOn and zwSwitchOff are also SceneAction names, while the trigger here
     * is zwBarrierClosed where the action is zwBarrierClose; a name must be looked up in the enum
     * that matches its role.
     */
    ZW_BARRIER_OPEN("zwBarrierOpen", R.drawable.gate_open, R.string.scene_barrier_open, ZW_NODE_ID),
    ZW_BARRIER_CLOSED("zwBarrierClosed", R.drawable.gate, R.string.scene_barrier_closed, ZW_NODE_ID),
    ZW_SWITCH_ON("zwSwitchOn", android.R.drawable.ic_lock_power_off, R.string.scene_switch_on, ZW_NODE_ID),
    ZW_SWITCH_OFF("zwSwitchOff", android.R.drawable.ic_lock_power_off, R.string.scene_switch_off, ZW_NODE_ID),
    /**
     * Both picker entries share their value type with the real trigger, so whatever data the
     * picker fills in already has ZW_SWITCH_ON_OFF_TIMED's shape.
     */
    ZW_SWITCH_ON_TIMED("zwSwitchOnOffTimed_fake", android.R.drawable.ic_lock_power_off, R.string.scene_switch_on_timed, ZW_SW_ON_OFF_TIMED),
    ZW_SWITCH_OFF_TIMED("zwSwitchOnOffTimed_fake", android.R.drawable.ic_lock_power_off, R.string.scene_switch_off_timed, ZW_SW_ON_OFF_TIMED),
    ZW_SWITCH_ON_OFF_TIMED("zwSwitchOnOffTimed", android.R.drawable.ic_lock_power_off, R.string.scene_switch_on_off_timed, ZW_SW_ON_OFF_TIMED),
    ZW_SWITCH_LEVEL_ABOVE("zwSwitchLevelAbove", android.R.drawable.ic_lock_power_off, R.string.scene_level_above, ZW_SW_LVL),
    ZW_SWITCH_LEVEL_BELOW("zwSwitchLevelBelow", android.R.drawable.ic_lock_power_off, R.string.scene_level_below, ZW_SW_LVL),
    ZW_SWITCH_LEVEL_ABOVE_TIMED("zwSwitchLevelAboveTimed", android.R.drawable.ic_lock_power_off, R.string.scene_level_above_timed, ZW_SW_LVL_TIMED),
    ZW_SWITCH_LEVEL_BELOW_TIMED("zwSwitchLevelBelowTimed", android.R.drawable.ic_lock_power_off, R.string.scene_level_below_timed, ZW_SW_LVL_TIMED),
    ZW_SCENE_BUTTON("zwSceneActivation", android.R.drawable.ic_media_play, R.string.scene_zw_scene, ZW_SCENE_ACTIVATE);

    private final String mJsonString;
    private final int mIconId;
    private final int mStringId;
    private final SceneMemberValueType mValueType;

    /**
     * Returns null for an unknown type.
     */
    public static SceneTrigger getFromValue(String value) {
        // Declaration order decides duplicates: "zwSwitchOnOffTimed_fake" always gives
        // ZW_SWITCH_ON_TIMED and never ZW_SWITCH_OFF_TIMED, while "zwSwitchOnOffTimed" gives
        // ZW_SWITCH_ON_OFF_TIMED; a null value matches nothing.
        for (SceneTrigger trigger : values()) {
            if (trigger.mJsonString.equals(value)) {
                return trigger;
            }
        }
        return null;
    }

    /**
     * jsonString must not be null, since getFromValue calls equals on it.
     */
    SceneTrigger(String jsonString, int iconId, int stringId, SceneMemberValueType valueType) {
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
