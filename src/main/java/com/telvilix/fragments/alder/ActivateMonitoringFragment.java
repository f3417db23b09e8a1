/*
 * Waits for a device to report activation before advancing the setup flow. Each time the fragment
 * starts, it subscribes to the device over the shared web socket, protects its subscription and
 * requests a comm test. A local broadcast receiver, live between onViewCreated and onDestroyView,
 * listens for the activated action. When a broadcast names this fragment's device, it replaces the
 * detail pane with the monitoring callback step.
 */
package com.telvilix.fragments.alder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.R;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.SubscriptionManager;

/**
 * Starts a comm test for the device and moves on to the monitoring callback once the device is
 * reported as activated.
 */
public class ActivateMonitoringFragment extends SetupFragment {

    private LocalBroadcastManager mBroadMan;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;

            final String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
            // The id match ignores case, so "ABC" and "abc" count as the same device; broadcasts
            // with no id or for another device are dropped.
            if (TextUtils.isEmpty(deviceId) || !deviceId.equalsIgnoreCase(mDeviceId)) return;

            doContinue();
        }
    };

    public static ActivateMonitoringFragment newInstance(String deviceId) {
        final Bundle bundle = new Bundle();
        bundle.putString("EXTRA_DEVICE_ID", deviceId);

        final ActivateMonitoringFragment fragment = new ActivateMonitoringFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    void doContinue() {
        // commitAllowingStateLoss lets the step advance even if the broadcast arrives after state
        // is saved, at the risk of the transaction being lost on restore; the back stack entry
        // lets back return here.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.content_detail, MonitoringCallbackFragment.newInstance(mDeviceId))
                .addToBackStack("monitoring_callback")
                .commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment sends the subscription and comm test
        // request again.
        initCommTest();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_alder_activate_monitoring, container, false);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, which is the only place mBroadMan is
        // assigned.
        mBroadMan.unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WTP_ACTIVATED");

        mBroadMan = LocalBroadcastManager.getInstance(requireContext());
        mBroadMan.registerReceiver(mReceiver, filter);
    }

    private void initCommTest() {
        SharedWebSocket.getInstance().subscribeToHelix(mDeviceId);
        SubscriptionManager.getInstance().protect(mDeviceId);
        SharedWebSocket.getInstance().requestInitiateCommTest(mDeviceId, 0, 954);
    }
}
