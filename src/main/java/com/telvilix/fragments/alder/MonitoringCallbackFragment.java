/*
 * The final screen of the Alder setup flow. Its Next button calls doContinue, which finishes the
 * hosting activity instead of moving to another step.
 */
package com.telvilix.fragments.alder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvilix.R;

/**
 * The last setup step: monitoring is active and the monitoring center will call back. Next ends
 * the setup.
 */
public class MonitoringCallbackFragment extends SetupFragment {

    /**
     * Stores the id under EXTRA_DEVICE_ID, which SetupFragment.onCreate requires and reads into
     * mDeviceId.
     */
    public static Fragment newInstance(String deviceId) {
        final Bundle bundle = new Bundle();
        bundle.putString("EXTRA_DEVICE_ID", deviceId);
        final MonitoringCallbackFragment fragment = new MonitoringCallbackFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    void doContinue() {
        requireActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_monitoring_callback, container, false);
        view.findViewById(R.id.next).setOnClickListener(v -> doContinue());
        return view;
    }
}
