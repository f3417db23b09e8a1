/*
 * A base list screen that subclasses complete by assigning mAdapter in createAdapter().
 * onViewCreated first finds the views and sets the layout manager, then calls createAdapter, then
 * passes mAdapter to the RecyclerView, so the adapter must exist when that hook returns. Live-link
 * broadcasts are received only between onStart and onStop, and they are routed to the
 * onSocketConnected and onSocketDisconnected hooks. The helpers setListShown, setEmptyText,
 * updateEmptyStatus, setRefreshing and setSwipeEnabled use the view fields found in onViewCreated.
 * They work only after it has run and while the view exists.
 */
package com.telvilix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.widgets.StyledSnackbar;

/**
 * A list screen, embedded or as a dialog: a RecyclerView in a SwipeRefreshLayout, with an empty
 * text and a progress view (layout ids list, swipe_refresh, empty, progress). The subclass makes
 * mAdapter in createAdapter(), which runs in onViewCreated. mDeviceId and mPartition come from the
 * arguments EXTRA_DEVICE_ID and EXTRA_PARTITION. onSocketConnected and onSocketDisconnected follow
 * the live link of mDeviceId while the fragment is started.
 */
public abstract class CustomListFragment extends DialogFragment
        implements OnItemClickListener, OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    protected RecyclerView.Adapter mAdapter;
    protected SwipeRefreshLayout mSwipe;
    protected String mDeviceId;
    protected int mPartition;
    protected LocalBroadcastManager mBroadcastMan;

    private RecyclerView mList;
    private TextView mEmpty;
    private View mProgress;

    /**
     * Kept in a final field so that the same instance is registered in onStart and unregistered in
     * onStop.
     */
    private final BroadcastReceiver mSocketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A disconnect broadcast reaches onSocketDisconnected whatever device it concerns. A
            // subscribe broadcast reaches onSocketConnected only when its EXTRA_DEVICE_ID equals
            // mDeviceId, so with no device argument (mDeviceId null) subscriptions are ignored.
            if ("ACTION_SOCKET_DISCONNECTED".equals(intent.getAction())) {
                onSocketDisconnected();
            } else if (mDeviceId != null && mDeviceId.equals(intent.getStringExtra("EXTRA_DEVICE_ID"))) {
                onSocketConnected();
            }
        }
    };

    /**
     * Must assign mAdapter. It is called from onViewCreated with the views already found and the
     * layout manager set, just before setAdapter.
     */
    protected abstract void createAdapter();

    protected RecyclerView getListView() {
        return mList;
    }

    /**
     * True when the live link to the device is up and the device is online; otherwise says why.
     */
    protected boolean isConnectedAndOnline(String deviceId, boolean online) {
        // The link counts as up only when the shared socket is subscribed to this device. On
        // failure the snackbar names one cause: "not connected" if unsubscribed, otherwise
        // "offline". For example, subscribed but online false shows R.string.offline and returns
        // false.
        final boolean connected = SharedWebSocket.getInstance().isSubscribedToDevice(deviceId);
        if (!connected || !online) {
            StyledSnackbar.make(mSwipe, connected ? R.string.offline : R.string.not_connected_to_service,
                    Snackbar.LENGTH_LONG).show();
        }
        return connected && online;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained in onCreate, so it exists before onStart registers the receiver with it.
        mBroadcastMan = LocalBroadcastManager.getInstance(requireContext());
        // Without arguments, mDeviceId stays null and mPartition stays 0. getInt also gives 0 when
        // EXTRA_PARTITION is absent.
        final Bundle args = getArguments();
        if (args != null) {
            mDeviceId = args.getString("EXTRA_DEVICE_ID");
            mPartition = args.getInt("EXTRA_PARTITION");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id) {
        return false;
    }

    @Override
    public void onRefresh() {
        // With nothing to reload, the spinner is stopped at once; subclasses that reload override
        // this.
        setRefreshing(false);
    }

    protected void onSocketConnected() {
    }

    protected void onSocketDisconnected() {
    }

    @Override
    public void onStart() {
        super.onStart();
        final IntentFilter filter = new IntentFilter("ACTION_SOCKET_SUBSCRIBED");
        filter.addAction("ACTION_SOCKET_DISCONNECTED");
        // Registered only while started, so the hooks never run on a stopped fragment.
        mBroadcastMan.registerReceiver(mSocketReceiver, filter);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring the order in onStart.
        mBroadcastMan.unregisterReceiver(mSocketReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = view.findViewById(R.id.list);
        mEmpty = view.findViewById(R.id.empty);
        mProgress = view.findViewById(R.id.progress);
        mSwipe = view.findViewById(R.id.swipe_refresh);
        mSwipe.setOnRefreshListener(this);
        // Pull to refresh starts disabled; a subclass enables it with setSwipeEnabled.
        mSwipe.setEnabled(false);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        createAdapter();
        mList.setAdapter(mAdapter);
    }

    protected void setEmptyText(int resId) {
        mEmpty.setText(resId);
    }

    /**
     * Swaps the progress view and the list. Hiding the list also hides the empty text, while
     * showing it leaves the empty text for updateEmptyStatus to decide.
     */
    protected void setListShown(boolean shown) {
        mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
        mList.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            mEmpty.setVisibility(View.GONE);
        }
    }

    protected void setRefreshing(boolean refreshing) {
        mSwipe.setRefreshing(refreshing);
    }

    protected void setSwipeEnabled(boolean enabled) {
        mSwipe.setEnabled(enabled);
    }

    /**
     * Shows the empty text while the shown list has no rows.
     */
    protected void updateEmptyStatus() {
        // Example: a visible list with 0 items shows the text; a visible list with 3 items, or a
        // hidden list, hides it. mAdapter must already be set.
        mEmpty.setVisibility(mList.getVisibility() == View.VISIBLE && mAdapter.getItemCount() == 0
                ? View.VISIBLE : View.GONE);
    }
}
