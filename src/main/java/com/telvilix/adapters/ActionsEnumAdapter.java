/*
 * Lists the SceneAction kinds a user can add to a scene. The screen first sets the capability
 * flags through the setters, then calls the base notifyDatasetChanged. That call asks isOffered
 * about each SceneAction and keeps only those whose flag is true.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.listeners.OnItemClickListener;

/**
 * The actions a scene can run, each offered when the panel has what it drives.
 */
public class ActionsEnumAdapter extends SceneMemberEnumAdapter {

    /**
     * All flags start false, so no action is offered until the setters run and the list is
     * rebuilt.
     */
    private boolean mHasSecurity, mHasSound, mHasVideo, mHasVoice, mHasBarrier, mHasDimmer, mHasLock, mHasSwitch, mHasTStat,
            mHasZwave, mHasScenes;

    public ActionsEnumAdapter(Context context, OnItemClickListener listener, String deviceId) {
        super(context, listener);
    }

    public void setHasSecurity(boolean hasSecurity) { mHasSecurity = hasSecurity; }
    public void setHasSound(boolean hasSound) { mHasSound = hasSound; }
    public void setHasVideo(boolean hasVideo) { mHasVideo = hasVideo; }
    public void setHasVoice(boolean hasVoice) { mHasVoice = hasVoice; }
    public void setHasBarrier(boolean hasBarrier) { mHasBarrier = hasBarrier; }
    public void setHasDimmer(boolean hasDimmer) { mHasDimmer = hasDimmer; }
    public void setHasLock(boolean hasLock) { mHasLock = hasLock; }
    public void setHasSwitch(boolean hasSwitch) { mHasSwitch = hasSwitch; }
    public void setHasTStat(boolean hasTStat) { mHasTStat = hasTStat; }
    public void setHasZwave(boolean hasZwave) { mHasZwave = hasZwave; }
    public void setHasScenes(boolean hasScenes) { mHasScenes = hasScenes; }

    @Override
    SceneMember[] getMembers() {
        return SceneAction.values();
    }

    @Override
    boolean isOffered(SceneMember member) {
        // The switch has no default and must name every SceneAction constant, so adding a constant
        // without a case stops compilation. A member from another enum makes the cast throw
        // ClassCastException.
        return switch ((SceneAction) member) {
            case ARMING_LEVEL -> mHasSecurity;
            case PLAY_SOUND -> mHasSound;
            case ACTIVATE_SCENE -> mHasScenes;
            // Paired actions share one flag: a panel with a barrier is offered both open and
            // close.
            case ZW_BARRIER_OPEN, ZW_BARRIER_CLOSE -> mHasBarrier;
            case ZW_LOCK, ZW_UNLOCK -> mHasLock;
            case ZW_SWITCH_ON, ZW_SWITCH_OFF, ZW_SWITCH_MOMENTARY -> mHasSwitch;
            case ZW_SWITCH_LEVEL, ZW_SWITCH_LEVEL_TIMED, ZW_SWITCH_LEVEL_CHANGE -> mHasDimmer;
            case ZW_THERMOSTAT_MODE, ZW_THERMOSTAT_FAN_MODE, ZW_THERMOSTAT_SETBACK, ZW_THERMOSTAT_RESTORE -> mHasTStat;
        };
    }
}
