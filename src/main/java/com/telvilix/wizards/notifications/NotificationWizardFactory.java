/*
 * Builds a one-step wizard that toggles a zone's push notice. The step reads the wizard's shared
 * data as it stands when shown, finds the statuses entry for the zone's notice option, and on OK
 * updates that entry or appends a new one before advancing.
 */
package com.telvilix.wizards.notifications;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.enums.EventType;
import com.telvilix.enums.helix.Component;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.wizards.Wizard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the wizard that turns an item's push notifications on and off. Its data holds
 * "statuses": one object per status notified about ({"name": status, "pushEnabled": on}, plus the
 * "id" of a notification that exists already).
 */
public final class NotificationWizardFactory {

    private NotificationWizardFactory() {
    }

    /**
     * Only zone events get a step; any other type yields an empty wizard, which completes straight
     * away when started.
     */
    public static Wizard getWizardSteps(Context context, String deviceId, EventType type, int index) {
        final Wizard wizard = new Wizard(context);
        if (type == EventType.ZONE) {
            final PushNoticeOptions option = PushNoticeOptions.determineFromZoneType(Component.determineByZoneIndex(deviceId, index));
            wizard.addWizardStep((ctx, data, w) -> showPushStep(ctx, data, w, option));
        }
        return wizard;
    }

    private static Dialog showPushStep(Context context, JSONObject data, Wizard wizard, PushNoticeOptions option) {
        // A missing array is replaced by a new one, which is attached to data only if OK adds an
        // entry.
        final JSONArray statuses = data.optJSONArray("statuses") != null ? data.optJSONArray("statuses") : new JSONArray();
        JSONObject found = null;
        // When several entries share the name, the last one wins.
        for (int i = 0; i < statuses.length(); i++) {
            if (statuses.optJSONObject(i) != null && option.toString().equals(statuses.optJSONObject(i).optString("name"))) {
                found = statuses.optJSONObject(i);
            }
        }
        final JSONObject status = found;
        // An array so the checkbox listener can change it; it starts unchecked when no entry
        // exists.
        final boolean[] push = {status != null && status.optBoolean("pushEnabled")};
        // OPEN shows the open label, every other option the alarm label.
        final CharSequence label = context.getString(option == PushNoticeOptions.OPEN ? R.string.notify_zone_open : R.string.notify_zone_alarm);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.zone_notifications)
                .setMultiChoiceItems(new CharSequence[]{label}, push, (d, which, checked) -> push[0] = checked)
                .setNegativeButton(android.R.string.cancel, (d, which) -> wizard.cancel())
                .setOnCancelListener(d -> wizard.cancel())
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    try {
                        if (status != null) {
                            // The entry lives inside data's array, so this edits data in place.
                            status.put("pushEnabled", push[0]);
                        } else {
                            // Putting the array back attaches a newly created one to data.
                            data.put("statuses", statuses.put(new JSONObject().put("name", option.toString()).put("pushEnabled", push[0])));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A JSON error is only logged; the wizard still moves on.
                    wizard.showNextWizardStep();
                })
                .create();
        dialog.show();
        return dialog;
    }
}
