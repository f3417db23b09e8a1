/*
 * Overrides isListed so that only the SceneTrigger constants named there count as conditions.
 * Everything else about the picker comes from TriggersEnumAdapter.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.listeners.OnItemClickListener;

/**
 * The states a scene can check before it runs, offered by the same panel capabilities as triggers.
 */
public class ConditionsEnumAdapter extends TriggersEnumAdapter {

    public ConditionsEnumAdapter(Context context, OnItemClickListener listener, String deviceId) {
        super(context, listener, deviceId);
    }

    @Override
    boolean isListed(SceneTrigger trigger) {
        return switch (trigger) {
            case ARMING_LEVEL, ZONE_OPEN, ZONE_CLOSED, BETWEEN_TIMES, BEFORE_TIME, AFTER_TIME, SUNRISE, SUNSET, BEFORE_SUNRISE,
                    AFTER_SUNRISE, BEFORE_SUNSET, AFTER_SUNSET, ZW_LOCKED, ZW_UNLOCKED, ZW_BARRIER_OPEN, ZW_BARRIER_CLOSED,
                    ZW_SWITCH_ON, ZW_SWITCH_OFF, ZW_SWITCH_LEVEL_ABOVE, ZW_SWITCH_LEVEL_BELOW -> true;
            // Any trigger not named above, including constants added later, is left out by
            // default.
            default -> false;
        };
    }
}
