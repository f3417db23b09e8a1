/*
 * Lists every UiType except NULL as a single-choice dialog with the zone's current type checked. A
 * tap writes that type's JSON string into ui_type_user of the zone row, addressed by device and
 * zone index, then closes the dialog.
 */
package com.telvilix.fragments.panels.helix.security;

import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.helix.UiType;

/**
 * Lets the user pick the type a zone is shown as; the choice is kept locally in ui_type_user and
 * overrides the panel's ui_type.
 */
public class UiTypeChooserDialogFragment extends DialogFragment {

    public static UiTypeChooserDialogFragment newInstance(String deviceId, int zoneIndex) {
        final Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("zone_index", zoneIndex);
        final UiTypeChooserDialogFragment fragment = new UiTypeChooserDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String deviceId = requireArguments().getString("EXTRA_DEVICE_ID");
        final int zoneIndex = requireArguments().getInt("zone_index");
        // One slot per type, minus NULL. Filling the slots by ordinal then requires NULL to be the
        // last constant, so that every other ordinal fits below the length.
        final UiType[] types = new UiType[UiType.values().length - 1];
        final CharSequence[] labels = new CharSequence[types.length];
        final UiType current = UiType.determineByZoneIndex(deviceId, zoneIndex);
        // Stays -1, meaning nothing is checked, when the current type is NULL or no type matches.
        int checked = -1;
        for (UiType type : UiType.values()) {
            if (type != UiType.NULL) {
                // Slots are indexed by ordinal, so a type's list position equals its ordinal and
                // which in the click handler maps straight back through types.
                checked = type == current ? type.ordinal() : checked;
                types[type.ordinal()] = type;
                labels[type.ordinal()] = getString(type.getStringResourceId());
            }
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.zone_type)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    final ContentValues values = new ContentValues();
                    values.put("ui_type_user", types[which].getJsonString());
                    // The zone is addressed in the path, so update gets no selection.
                    final Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId + "/zoneIndex/" + zoneIndex);
                    requireContext().getContentResolver().update(uri, values, null, null);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
