/*
 * Extends the app settings screen with the validate_on_disarm switch for the device id given to
 * newInstance. Other preference keys are passed to AppSettingsFragment.
 */
package com.telvilix.fragments.panels;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.telvilix.R;
import com.telvilix.fragments.AppSettingsFragment;
import com.telvilix.util.Persistence;

/**
 * Settings of a chosen panel: asking for the password or biometrics before a disarm.
 */
public class LegacySettingsFragment extends AppSettingsFragment {

    public static LegacySettingsFragment newInstance(String deviceId) {
        final LegacySettingsFragment fragment = new LegacySettingsFragment();
        fragment.mDeviceId = deviceId;
        return fragment;
    }

    @Override
    protected int getXmlResource() {
        return R.xml.legacy_preferences;
    }

    @Override
    protected void initView() {
        super.initView();
        final SwitchPreference validateOnDisarm = findPreference("validate_on_disarm");
        if (validateOnDisarm != null) {
            validateOnDisarm.setOnPreferenceChangeListener(this);
            // Editable unless the value is inherited; an inherited value can be changed only by
            // the account owner.
            validateOnDisarm.setEnabled(!Persistence.isInherited("validate_on_disarm") || mAccountUser.isAccountOwner());
            // The switch shows the value read from Persistence.
            validateOnDisarm.setChecked(Persistence.getValidateOnDisarm());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (!pref.getKey().equals("validate_on_disarm")) {
            return super.onPreferenceChange(pref, newValue);
        }
        // As with validate_on_resume, the switch flips only once the user is validated.
        if (Persistence.allowBiometrics()) {
            useBiometrics(pref);
        } else {
            showPasswordDialog(pref, false);
        }
        // Returning false rejects the change for now. Biometrics are used when Persistence allows
        // them, and the password dialog otherwise.
        return false;
    }
}
