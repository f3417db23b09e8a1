/*
 * Reads the stored token name of one zone or key fob and shows it as plain words for editing. On
 * OK it turns the words back into tokens, writes them with a readable name_sort to the local row,
 * and sends the rename over the shared web socket. WTP panels keep the row's chime and map each
 * word to a vocabulary token, padded to five slots; other panels join the words with a separator.
 * The OK handler is attached in the show listener so that an invalid name keeps the dialog open.
 */
package com.telvilix.fragments.panels.helix.security;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.IgmZoneTextToken;
import com.telvilix.enums.wtp.WtpZoneTextToken;
import com.telvilix.network.remote.SharedWebSocket;

/**
 * Renames a zone or key fob of a panel that stores names as text tokens: Simon Connect ("FRONT^
 * ^DOOR") and Alder WTP ("chime,word,word,word,word,word", words from a fixed vocabulary).
 */
public class TokenNameFragment extends DialogFragment {

    /**
     * A WTP name always has exactly this many word slots after the chime.
     */
    private static final int WTP_WORDS = 5;

    public static void renameKeyfob(FragmentManager fragMan, String deviceId, int fobIndex) {
        newInstance(deviceId, fobIndex, true).show(fragMan, "token_name");
    }

    public static void renameZone(FragmentManager fragMan, String deviceId, int zoneIndex) {
        newInstance(deviceId, zoneIndex, false).show(fragMan, "token_name");
    }

    private static TokenNameFragment newInstance(String deviceId, int index, boolean keyfob) {
        final Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("index", index);
        args.putBoolean("keyfob", keyfob);
        final TokenNameFragment fragment = new TokenNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String deviceId = requireArguments().getString("EXTRA_DEVICE_ID");
        final int index = requireArguments().getInt("index");
        final boolean keyfob = requireArguments().getBoolean("keyfob");
        final Uri uri = keyfob ? HelixKeyFobsTable.CONTENT_URI : HelixZonesTable.CONTENT_URI;
        // Key fobs and zones are matched by different index columns, and the same selection later
        // drives the update.
        final String selection = "device_id_fkey = ? AND " + (keyfob ? "fob_index" : "zone_index") + " = ?";
        final String[] selectionArgs = new String[]{deviceId, String.valueOf(index)};
        final boolean isWtp = DeviceType.isAlderWtp(DeviceType.determineDeviceType(deviceId));

        String tokens = null;
        final Cursor cursor = requireContext().getContentResolver().query(uri, new String[]{"name"}, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                tokens = cursor.getString(0);
            }
            cursor.close();
        }
        // The chime is the first comma field of the stored WTP name and is carried over unchanged.
        // With no stored name, or on other panels, it is 0.
        final String chime = isWtp && !TextUtils.isEmpty(tokens) ? tokens.split(",")[0] : "0";

        final View view = View.inflate(requireContext(), R.layout.dialog_zone_input, null);
        final TextInputLayout wrapper = view.findViewById(R.id.name_wrapper);
        final EditText nameInput = view.findViewById(R.id.text_input_box);
        wrapper.setHint(getString(keyfob ? R.string.name : R.string.zone_name));
        nameInput.setText(isWtp ? WtpZoneTextToken.getZoneName(tokens) : IgmZoneTextToken.getZoneName(tokens));

        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(keyfob ? R.string.dialog_name_title : R.string.dialog_rename_zone_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(d -> {
            Branding.getInstance().applyBranding(dialog);
            // Setting the positive button's listener here, instead of on the builder, stops the
            // automatic dismiss so an error can be shown. dismiss() runs only after a successful
            // save.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Trimmed and split on whitespace, so "  front   door " gives [front, door] and a
                // blank field gives one empty string.
                final String[] words = nameInput.getText().toString().trim().split("\\s+");
                // On other panels, front and door become front^ ^door.
                final String name = isWtp ? getWtpTokens(chime, words) : TextUtils.join("^ ^", words);
                // A blank field is ignored silently. Only a non-blank name that cannot be encoded
                // shows the error.
                if (words[0].isEmpty()) {
                    return;
                } else if (name == null) {
                    wrapper.setError(getString(R.string.error_token_name));
                    return;
                }
                final ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("name_sort", isWtp ? WtpZoneTextToken.getZoneName(name) : IgmZoneTextToken.getZoneName(name));
                requireContext().getContentResolver().update(uri, values, selection, selectionArgs);
                // Sent after the local update, with the same index, for key fobs as well as zones.
                SharedWebSocket.getInstance().requestZoneRename(deviceId, index, name);
                dismiss();
            });
        });
        return dialog;
    }

    /**
     * Returns null when a word is not in the vocabulary or there are too many words.
     */
    private static String getWtpTokens(String chime, String[] words) {
        // Six or more words can never fit.
        if (words.length > WTP_WORDS) {
            return null;
        }
        final StringBuilder tokens = new StringBuilder(chime);
        for (int i = 0; i < WTP_WORDS; i++) {
            // Slots past the last word have no token and are written as 0; two known words, for
            // example, give the chime, their two values, then 0,0,0.
            final WtpZoneTextToken token = i < words.length ? WtpZoneTextToken.getFromWord(words[i]) : null;
            // A word with no token fails the whole name instead of being dropped.
            if (token == null && i < words.length) {
                return null;
            }
            tokens.append(',').append(token == null ? "0" : token.getValueString());
        }
        return tokens.toString();
    }
}
