/*
 * Decides which scene triggers the picker offers: getMembers hands over every SceneTrigger
 * constant and isOffered filters them one by one. A trigger must first pass isListed, and then the
 * capability flag for what it watches must be true. The flags start false and the screen sets them
 * one at a time, so a trigger tied to a flag stays hidden until its setter is passed true.
 * Triggers without a case of their own are offered whenever they are listed.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.listeners.OnItemClickListener;

/**
 * The triggers a scene can be started by, each offered when the panel has what it watches.
 */
public class TriggersEnumAdapter extends SceneMemberEnumAdapter {

    /**
     * Each flag records whether the panel has one kind of hardware or setting; isOffered reads
     * them each time the list asks about a trigger.
     */
    private boolean mHasAudio, mHasFob, mHasPinger, mHasPosition, mHasSecurity, mHasBarrier, mHasBattery, mHasDimmer,
            mHasLock, mHasSensor, mHasSwitch, mHasTStat, mHasZwave, mHasHelipad, mHasHelitouch, mHasPinpad, mHasZone,
            mHasZoneDws, mHasZoneMotion, mHasZoneTemp;

    public TriggersEnumAdapter(Context context, OnItemClickListener listener, String deviceId) {
        super(context, listener);
    }

    public void setHasAudio(boolean hasAudio) { mHasAudio = hasAudio; }
    public void setHasFob(boolean hasFob) { mHasFob = hasFob; }
    public void setHasPinger(boolean hasPinger) { mHasPinger = hasPinger; }
    public void setHasPosition(boolean hasPosition) { mHasPosition = hasPosition; }
    public void setHasSecurity(boolean hasSecurity) { mHasSecurity = hasSecurity; }
    public void setHasBarrier(boolean hasBarrier) { mHasBarrier = hasBarrier; }
    public void setHasBattery(boolean hasBattery) { mHasBattery = hasBattery; }
    public void setHasDimmer(boolean hasDimmer) { mHasDimmer = hasDimmer; }
    public void setHasLock(boolean hasLock) { mHasLock = hasLock; }
    public void setHasSensor(boolean hasSensor) { mHasSensor = hasSensor; }
    public void setHasSwitch(boolean hasSwitch) { mHasSwitch = hasSwitch; }
    public void setHasTStat(boolean hasTStat) { mHasTStat = hasTStat; }
    public void setHasZwave(boolean hasZwave) { mHasZwave = hasZwave; }
    public void setHasHelipad(boolean hasHelipad) { mHasHelipad = hasHelipad; }
    public void setHasHelitouch(boolean hasHelitouch) { mHasHelitouch = hasHelitouch; }
    public void setHasPinpad(boolean hasPinpad) { mHasPinpad = hasPinpad; }
    public void setHasZone(boolean hasZone) { mHasZone = hasZone; }
    public void setHasZoneDws(boolean hasZoneDws) { mHasZoneDws = hasZoneDws; }
    public void setHasZoneMotion(boolean hasZoneMotion) { mHasZoneMotion = hasZoneMotion; }
    public void setHasZoneTemp(boolean hasZoneTemp) { mHasZoneTemp = hasZoneTemp; }

    /**
     * Events that start a scene; the time windows only hold as conditions, and the on/off timed
     * form is how the panel reports the two timed switch entries.
     */
    boolean isListed(SceneTrigger trigger) {
        // Time windows and the on/off timed form return false here, so they never reach the picker
        // whatever the flags say.
        return switch (trigger) {
            case BETWEEN_TIMES, BEFORE_TIME, AFTER_TIME, BEFORE_SUNRISE, AFTER_SUNRISE, BEFORE_SUNSET, AFTER_SUNSET,
                    ZW_SWITCH_ON_OFF_TIMED -> false;
            default -> true;
        };
    }

    @Override
    SceneMember[] getMembers() {
        // Returns every constant in declaration order; isOffered drops the ones that do not apply.
        return SceneTrigger.values();
    }

    @Override
    boolean isOffered(SceneMember member) {
        SceneTrigger trigger = (SceneTrigger) member;
        // The && stops before the switch for unlisted triggers, so the sunrise and sunset windows
        // and ZW_SWITCH_ON_OFF_TIMED are never offered even though cases below name them; of that
        // group, only SUNRISE and SUNSET depend on mHasPosition. Example: ZONE_OPEN is listed, so
        // it shows exactly when mHasZoneDws is true.
        return isListed(trigger) && switch (trigger) {
            case ARMING_LEVEL, ALARM, USER_CODE, SYSTEM_TROUBLE -> mHasSecurity;
            case KEYFOB_BUTTON -> mHasFob;
            case PINPAD_BUTTON -> mHasPinpad;
            case HELIPAD_BUTTON -> mHasHelipad;
            case HELITOUCH_SCENE -> mHasHelitouch;
            case ZONE_ALARM -> mHasZone;
            case ZONE_OPEN, ZONE_CLOSED -> mHasZoneDws;
            case MOTION_DETECTED, INACTIVITY -> mHasZoneMotion;
            case ZONE_TEMPERATURE, ZONE_HUMIDITY -> mHasZoneTemp;
            case SUNRISE, SUNSET, BEFORE_SUNRISE, AFTER_SUNRISE, BEFORE_SUNSET, AFTER_SUNSET -> mHasPosition;
            case ZW_DEVICE_ALARM, ZW_SCENE_BUTTON -> mHasZwave;
            case ZW_BATTERY_LOW -> mHasBattery;
            case ZW_HUMIDITY, ZW_TEMPERATURE -> mHasSensor;
            case ZW_LOCKED, ZW_UNLOCKED -> mHasLock;
            case ZW_BARRIER_OPEN, ZW_BARRIER_CLOSED -> mHasBarrier;
            case ZW_SWITCH_ON, ZW_SWITCH_OFF, ZW_SWITCH_ON_TIMED, ZW_SWITCH_OFF_TIMED, ZW_SWITCH_ON_OFF_TIMED -> mHasSwitch;
            case ZW_SWITCH_LEVEL_ABOVE, ZW_SWITCH_LEVEL_BELOW, ZW_SWITCH_LEVEL_ABOVE_TIMED, ZW_SWITCH_LEVEL_BELOW_TIMED -> mHasDimmer;
            // Listed triggers with no case above are offered on every panel.
            default -> true;
        };
    }
}
