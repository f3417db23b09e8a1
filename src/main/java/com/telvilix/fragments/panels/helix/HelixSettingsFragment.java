package com.telvilix.fragments.panels.helix;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.telvilix.R;
import com.telvilix.fragments.panels.LegacySettingsFragment;
import com.telvilix.util.Persistence;

/**
 * Settings of a chosen Helix-family panel: those of other panels, and Celsius for temperatures.
 */
public class HelixSettingsFragment extends LegacySettingsFragment {

    public static HelixSettingsFragment newInstance(String deviceId) {
        final HelixSettingsFragment fragment = new HelixSettingsFragment();
        fragment.mDeviceId = deviceId;
        return fragment;
    }

    @Override
    protected int getXmlResource() {
        return R.xml.helix_preferences;
    }

    @Override
    protected void initView() {
        super.initView();
        final SwitchPreference useCelsius = findPreference("use_celsius");
        if (useCelsius != null) {
            useCelsius.setOnPreferenceChangeListener(this);
            useCelsius.setChecked(Persistence.getUseCelsius());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (!pref.getKey().equals("use_celsius")) {
            return super.onPreferenceChange(pref, newValue);
        }
        final boolean useCelsius = (Boolean) newValue;
        // Stored and sent like the validation switches; a failure flips the switch and the stored
        // value back.
        updateValidate((SwitchPreference) pref, useCelsius, false);
        return true;
    }
}
