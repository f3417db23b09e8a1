/*
 * Turns a scene member's value type into an ordered list of dialog steps on a Wizard.
 * getWizardSteps installs the caller's JSON object as the shared data, then adds steps from small
 * factories: choice for fixed lists, pick for rows read from a content provider, checks for flags,
 * number for a bounded integer and time for hour and minute. Each step builds its dialog only when
 * shown, pre-fills from data where it can, writes on confirm and advances; show routes the cancel
 * button and back press to wizard.cancel.
 */
package com.telvilix.wizards.scenes;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ArmingOption;
import com.telvilix.enums.helix.KeyFobButton;
import com.telvilix.enums.helix.MobDevButton;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneMemberValueType;
import com.telvilix.enums.helix.SirenType;
import com.telvilix.enums.helix.SoundType;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.Weekday;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.Wizard.WizardStep;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the questions asked after a scene trigger, condition or action is picked. Each step
 * stores its answer in the wizard data under the key the scene member lists read back; backing
 * out of a step cancels the wizard.
 */
public class SceneWizardFactory {

    public static Wizard getWizardSteps(Context context, String deviceId, int sceneId, SceneMember member, JSONObject data) {
        // Steps read and write this very object, so the caller sees the answers in data and later
        // steps see earlier ones.
        Wizard.setJsonData(data);
        Wizard wizard = new Wizard(context);
        // isAction changes the arming list and whether Z-Wave nodes offer an any entry.
        boolean isAction = member instanceof SceneAction;
        int title = member.getStringId();
        // getMonths is indexed from 0, so month value m is labelled months[m - 1], e.g. 1 as
        // January.
        String[] months = DateFormatSymbols.getInstance().getMonths();
        Integer[] monthValues = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // Shared by several cases below; each is only a recipe that builds a fresh dialog when
        // shown.
        WizardStep zone = pick(title, R.string.any_zone, "zoneNumber", HelixZonesTable.CONTENT_URI, "zone_index", "name",
                "device_id_fkey = ? AND partition_index_fkey = 0", deviceId);
        WizardStep time = time(title, "hour", "minute");
        WizardStep hours = number(R.string.wizard_hours, "hour", 0, 23);
        WizardStep minutes = number(R.string.wizard_minutes, "minute", 0, 59);
        WizardStep level = number(R.string.wizard_level, "level", 0, 99);
        switch (member.getSceneMemberValueType()) {
            case ACCESS_CODE -> add(wizard, pick(title, R.string.any_user_code, "userNumber", HelixUsersTable.CONTENT_URI,
                    "user_number", "display_name", "device_id_fkey = ? AND user_number > -1", deviceId));
            // NO_ALARM maps to null and so is left off the list.
            case ALARM_TYPE -> add(wizard, choice(context, title, "alarmType", AlarmType.values(),
                    a -> a == AlarmType.NO_ALARM ? null : a.getJsonString(), a -> context.getString(a.getStringResourceId())));
            case ARM_LEVEL -> {
                // Hidden levels, LEVEL_0 and, for actions, ANY are left out; actions use the
                // action wording for each level.
                add(wizard, choice(context, title, "armingLevelValue", ArmingLevel.values(),
                        a -> a.shouldHide() || a == ArmingLevel.LEVEL_0 || (isAction && a == ArmingLevel.ANY) ? null : a.getByteCode(),
                        a -> context.getString(isAction ? a.getActionStringResourceId() : a.getStringResourceId())));
                // Arming actions then ask for the silent and no-entry-delay flags, stored under
                // the ArmingOption JSON names.
                if (isAction) {
                    add(wizard, checks(title, new String[]{ArmingOption.ARM_SILENT.getJsonString(),
                            ArmingOption.NO_ENTRY_DELAY.getJsonString()}, R.string.silently, R.string.no_entry_delay));
                }
            }
            // A pinpad pick is followed by the mobile-device button choice.
            case PINPAD -> add(wizard, pick(title, R.string.any_pinpad, "number", HelixPinpadsTable.CONTENT_URI,
                    "DISTINCT pin_pad_index", "_id", "device_id_fkey = ?", deviceId), mobDevButtons(context, title));
            case HELIPAD, HELITOUCH -> {
                boolean isHelipad = member.getSceneMemberValueType() == SceneMemberValueType.HELIPAD;
                // Helipads and helitouches share one table, told apart by a case-insensitive type
                // match; only helipads then ask for a button.
                add(wizard, pick(title, isHelipad ? R.string.any_helipad : R.string.any_helitouch, "number",
                        HelixMobileDevicesTable.CONTENT_URI, "DISTINCT mob_dev_index", "name", "device_id_fkey = ? AND type = ? COLLATE NOCASE",
                        deviceId, isHelipad ? "helipad" : "helitouch"));
                if (isHelipad) {
                    add(wizard, mobDevButtons(context, title));
                }
            }
            case KEYFOB -> add(wizard, pick(title, R.string.any_keyfob, "number", HelixKeyFobsTable.CONTENT_URI, "DISTINCT fob_index",
                    "name", "device_id_fkey = ?", deviceId), choice(context, title, "button", KeyFobButton.values(),
                    KeyFobButton::getJsonString, b -> context.getString(b.getStringResourceId())));
            // No any entry here, and the scene being edited is left out of its own list.
            case SCENE_NUMBER -> add(wizard, pick(title, 0, "sceneId", HelixScenesTable.CONTENT_URI, "_id", "scene_name",
                    "device_id_fkey = ? AND _id != ?", deviceId, String.valueOf(sceneId)));
            case SOUND_TYPE -> add(wizard, choice(context, title, "soundType", SoundType.values(), SoundType::getJsonString,
                    s -> context.getString(s.getStringResourceId())), choice(context, title, "sirenType", SirenType.values(),
                    SirenType::getJsonString, s -> context.getString(s.getStringResourceId())));
            // Seven trouble flags are stored as booleans under their own keys, then an or/and mask
            // is chosen.
            case SYS_TROUBLE -> add(wizard, checks(title, new String[]{"lowBatt", "acFail", "commFail", "cellFail",
                            "ethernetFail", "wifiFail", "tampered"}, R.string.trouble_alarm_panel_battery_low, R.string.trouble_ac_failure,
                    R.string.trouble_comm_failure, R.string.trouble_cell_failure, R.string.trouble_onboard_ethernet,
                    R.string.trouble_wifi_failure, R.string.trouble_tamper), choice(context, title, "mask", new String[]{"or", "and"},
                    m -> m, m -> context.getString(m.equals("or") ? R.string.mask_or : R.string.mask_and)));
            // Start and end times use separate key pairs so the second step does not overwrite the
            // first.
            case TIME_FRAME -> add(wizard, time(R.string.wizard_start_time, "startHour", "startMinute"),
                    time(R.string.wizard_end_time, "endHour", "endMinute"));
            // Monthly times ask the day first, then reuse the shared time step.
            case TIME_MONTHLY -> add(wizard, number(R.string.wizard_day_of_month, "dayOfMonth", 1, 31), time);
            // Month values are 1 to 12, stored as numbers.
            case TIME_YEARLY -> add(wizard, choice(context, title, "month", monthValues, m -> m, m -> months[m - 1]),
                    number(R.string.wizard_day_of_month, "dayOfMonth", 1, 31), time);
            // getWeekdays is indexed from Calendar.SUNDAY, which is 1, so byte code 0 reads
            // Sunday's name.
            case TIME_WEEKLY -> add(wizard, choice(context, title, "dayOfWeek", Weekday.values(), Weekday::getJsonString,
                    w -> DateFormatSymbols.getInstance().getWeekdays()[w.getByteCode() + 1]), time);
            case TIME_AFTER, TIME_BEFORE, TIME_DAILY -> add(wizard, time);
            // Sun-relative times ask before or after, then an offset in hours and minutes.
            case TIME_BEFORE_SUNRISE, TIME_AFTER_SUNRISE, TIME_BEFORE_SUNSET, TIME_AFTER_SUNSET, TIME_SUNRISE, TIME_SUNSET ->
                    add(wizard, choice(context, title, "offset", new String[]{"before", "after"}, o -> o,
                            o -> context.getString(o.equals("before") ? R.string.before : R.string.after)), hours, minutes);
            case ZONE_NUMBER, ZONE_MOTION, ZONE_OPEN_CLOSE -> add(wizard, zone);
            // Inactive zones take a zone and a duration; humidity below runs 0 to 100 and
            // temperature 0 to 120.
            case ZONE_INACTIVE -> add(wizard, zone, hours, minutes);
            case ZONE_HUMID -> add(wizard, zone, number(R.string.wizard_humidity, "humidity", 0, 100));
            case ZONE_TEMP -> add(wizard, zone, number(R.string.wizard_temperature, "temperature", 0, 120));
            default -> {
                // Z-Wave members: the node first, offered by the kind of device the member names.
                String json = member.getJsonString().toLowerCase();
                // Order matters: a name containing both level and switch yields switchmulti, and
                // one matching nothing yields an empty kind.
                String kind = json.contains("lock") ? "lock" : json.contains("barrier") ? "barrier" : json.contains("thermostat")
                        ? "thermostat" : json.contains("level") ? "switchmulti" : json.contains("switch") ? "switch"
                        : json.contains("temperature") || json.contains("humidity") ? "sensor" : json.contains("battery") ? "battery" : "";
                // Actions must name one node while triggers and conditions may pick any; IFNULL
                // keeps the joined text non-null so LIKE can match, and an empty kind gives %%,
                // which matches every row.
                add(wizard, pick(title, isAction ? 0 : R.string.any_zwave_device, "nodeId", ZWaveDevicesTable.CONTENT_URI, "_id",
                        "friendly_name", "device_id_fkey = ? AND _id > 1 AND (IFNULL(generic_type, '') || IFNULL(specific_type, '') "
                                + "|| IFNULL(command_data, '')) LIKE ?", deviceId, "%" + kind + "%"));
                // Members needing nothing beyond the node fall to the empty default.
                switch (member.getSceneMemberValueType()) {
                    case ZW_BATT_LO -> add(wizard, number(R.string.wizard_level, "level", 0, 100));
                    case ZW_HUMID -> add(wizard, number(R.string.wizard_humidity, "humidity", 0, 100));
                    case ZW_TEMP -> add(wizard, number(R.string.wizard_temperature, "temperature", 0, 120));
                    case ZW_LOCK -> add(wizard, checks(title, new String[]{"manualOperated", "remoteOperated", "keypadOperated"},
                            R.string.manually_operated, R.string.remotely_operated, R.string.keypad_operated));
                    case ZW_SCENE_ACTIVATE -> add(wizard, number(R.string.wizard_scene_number, "activationNumber", 1, 255));
                    case ZW_SW_LVL -> add(wizard, level);
                    case ZW_SW_LVL_TIMED -> add(wizard, level, hours, minutes);
                    case ZW_SW_ON_OFF_TIMED -> add(wizard, hours, minutes);
                    // The limit step is created only when shown, so it reads the direction already
                    // answered: decrease stores min, anything else max.
                    case ZW_SW_LVL_CHANGE -> add(wizard, choice(context, title, "direction", new String[]{"increase", "decrease"}, d -> d,
                                    d -> context.getString(d.equals("increase") ? R.string.increase : R.string.decrease)),
                            number(R.string.wizard_change, "change", 1, 99), (c, d, w) -> number(R.string.wizard_limit,
                                    "decrease".equals(d.optString("direction")) ? "min" : "max", 0, 99).show(c, d, w));
                    // Null key: the chosen JSON object's entries are copied into data, e.g.
                    // lowhighlow stores startFromCurrentState false and type lowhighlow.
                    case ZW_SWITCH_MOM -> add(wizard, choice(context, title, null, new String[]{"", "lowhighlow", "highlowhigh"},
                            t -> new JSONObject().put("startFromCurrentState", t.isEmpty()).put("type", t), t -> context.getString(
                                    t.isEmpty() ? R.string.relay_momentary_toggle : t.equals("lowhighlow") ? R.string.relay_momentary_on
                                            : R.string.relay_momentary_off)));
                    case ZW_TSTAT_MODE -> add(wizard, choice(context, title, "mode", ThermostatMode.values(),
                            ThermostatMode::getJsonString, m -> context.getString(m.getStringResourceId())));
                    case ZW_TSTAT_FAN_MODE -> add(wizard, choice(context, title, "mode", ThermostatFanMode.values(),
                            ThermostatFanMode::getJsonString, m -> context.getString(m.getStringResourceId())));
                    default -> {
                    }
                }
            }
        }
        return wizard;
    }

    /**
     * Adds the steps in argument order, which is the order the user meets them.
     */
    private static void add(Wizard wizard, WizardStep... steps) {
        for (WizardStep step : steps) {
            wizard.addWizardStep(step);
        }
    }

    /**
     * Maps an item to its stored value, or to null to drop it; may throw because some values are
     * built as JSON objects.
     */
    private interface Value<T> {
        Object of(T item) throws JSONException;
    }

    /**
     * One answer out of a list. Items whose value is null are left out; with a null key the
     * chosen value is a JSON object whose entries are all stored.
     */
    private static <T> WizardStep choice(Context context, int titleId, String key, T[] items, Value<T> value,
                                         Function<T, CharSequence> label) {
        // Values and labels are added together, so the dialog's index which finds the matching
        // value.
        List<CharSequence> labels = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (T item : items) {
            try {
                Object v = value.of(item);
                if (v != null) {
                    values.add(v);
                    labels.add(label.apply(item));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return choice(titleId, key, labels, values);
    }

    private static WizardStep choice(int titleId, String key, List<CharSequence> labels, List<Object> values) {
        // The lists are fixed when the step is built; the dialog is created each time the step is
        // shown.
        return (context, data, wizard) -> show(new AlertDialog.Builder(context).setTitle(titleId)
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                    try {
                        if (key != null) {
                            // Overwrites any earlier answer under the same key.
                            data.put(key, values.get(which));
                        } else {
                            // Without a key the value must be a JSONObject, or this cast throws.
                            JSONObject answer = (JSONObject) values.get(which);
                            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                                String k = keys.next();
                                data.put(k, answer.get(k));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Picking a list item closes the dialog by itself; the wizard's dismiss then
                    // skips it as no longer showing.
                    wizard.showNextWizardStep();
                }), wizard);
    }

    private static WizardStep mobDevButtons(Context context, int titleId) {
        // A button without a string resource (id -1) is labelled by its raw value string.
        return choice(context, titleId, "button", MobDevButton.values(), MobDevButton::getValueString, b ->
                b.getStringResourceId() == -1 ? b.getValueString() : context.getString(b.getStringResourceId()));
    }

    /**
     * One row of the panel's own devices, read when the step is shown. anyId adds an "any" entry
     * (value 255) first.
     */
    private static WizardStep pick(int titleId, int anyId, String key, Uri uri, String valueColumn, String labelColumn,
                                   String selection, String... args) {
        // The query runs each time the step is shown, so the list reflects the current table
        // contents.
        return (context, data, wizard) -> {
            List<CharSequence> labels = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            // Zero as anyId leaves the list without that entry.
            if (anyId != 0) {
                labels.add(context.getString(anyId));
                values.add(255);
            }
            // Sort order 1 sorts by the first projected column, the value; a null cursor leaves
            // only the optional any entry.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{valueColumn, labelColumn}, selection, args, "1");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Values are read as ints, so the value column must hold numbers.
                    values.add(cursor.getInt(0));
                    // A row with an empty label is shown by its value instead.
                    labels.add(TextUtils.isEmpty(cursor.getString(1)) ? cursor.getString(0) : cursor.getString(1));
                }
                cursor.close();
            }
            // Goes through choice so selecting, storing and advancing behave as for fixed lists.
            return choice(titleId, key, labels, values).show(context, data, wizard);
        };
    }

    private static WizardStep checks(int titleId, String[] keys, int... labelIds) {
        return (context, data, wizard) -> {
            // Each flag starts from its stored boolean, false when absent.
            boolean[] checked = new boolean[keys.length];
            CharSequence[] labels = new CharSequence[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // labelIds must hold at least one id per key, or this index fails.
                labels[i] = context.getString(labelIds[i]);
                checked[i] = data.optBoolean(keys[i]);
            }
            return show(new AlertDialog.Builder(context).setTitle(titleId)
                    .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        try {
                            // Every flag is written on OK, false ones included, so earlier true
                            // values can be cleared.
                            for (int i = 0; i < keys.length; i++) {
                                data.put(keys[i], checked[i]);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        wizard.showNextWizardStep();
                    }), wizard);
        };
    }

    private static WizardStep number(int titleId, String key, int min, int max) {
        return (context, data, wizard) -> {
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(min);
            picker.setMaxValue(max);
            // Starts at the stored answer, or at min when there is none, e.g. a fresh day of month
            // shows 1.
            picker.setValue(data.optInt(key, min));
            return show(new AlertDialog.Builder(context).setTitle(titleId).setView(picker)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        try {
                            data.put(key, picker.getValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        wizard.showNextWizardStep();
                    }), wizard);
        };
    }

    private static WizardStep time(int titleId, String hourKey, String minuteKey) {
        return (context, data, wizard) -> {
            // The callback runs only on confirm and gets hour 0 to 23 whatever the clock style.
            TimePickerDialog dialog = new TimePickerDialog(context, (view, hour, minute) -> {
                try {
                    data.put(hourKey, hour);
                    data.put(minuteKey, minute);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                wizard.showNextWizardStep();
            }, data.optInt(hourKey, 12), data.optInt(minuteKey), DateFormat.is24HourFormat(context));
            dialog.setTitle(titleId);
            // This dialog is not built through show, so its cancel route is attached here.
            dialog.setOnCancelListener(d -> wizard.cancel());
            dialog.show();
            return dialog;
        };
    }

    private static Dialog show(AlertDialog.Builder builder, Wizard wizard) {
        // The cancel button and a back press both end the wizard through cancel.
        AlertDialog dialog = builder.setNegativeButton(android.R.string.cancel, (d, which) -> wizard.cancel())
                .setOnCancelListener(d -> wizard.cancel()).create();
        // Branding is applied once the dialog is showing, after AlertDialog has created its views.
        dialog.setOnShowListener(d -> Branding.getInstance().applyBranding(dialog));
        dialog.show();
        return dialog;
    }
}
