/*
 * Base for the setup steps. onCreate reads the device id through requireArguments, so a step
 * created without an arguments Bundle throws there.
 */
package com.telvilix.fragments.alder;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A step of an Alder panel's setup, for the device under the "EXTRA_DEVICE_ID" argument.
 * doContinue moves on to the next step.
 */
public abstract class SetupFragment extends Fragment {
    String mDeviceId;

    abstract void doContinue();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceId = requireArguments().getString("EXTRA_DEVICE_ID");
    }
}
