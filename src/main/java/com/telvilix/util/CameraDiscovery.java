/*
 * Process-wide singleton that runs one timed DNS-SD search and acts as its discovery listener.
 * startDiscovery begins the search and schedules stopDiscovery; each found service is resolved,
 * and the resolved host address is written to the cameras row whose key is the service name.
 * mRunning, guarded by the instance lock in start and stop, keeps a second search from starting
 * while one is active.
 */
package com.telvilix.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;

import java.util.concurrent.TimeUnit;

/**
 * Finds the account's cameras on the local network (DNS-SD, service name = serial number) for a
 * while and stores each one's address in its cameras row.
 */
public final class CameraDiscovery implements NsdManager.DiscoveryListener {

    private static final String TAG = "CameraDiscovery";
    private static final String SERVICE_TYPE = "_camera._tcp.";

    private static CameraDiscovery sInstance;

    private final Context mContext;
    private final NsdManager mNsdManager;
    private boolean mRunning;

    private CameraDiscovery(Context context) {
        // The application context is kept, so the singleton holds no activity.
        mContext = context.getApplicationContext();
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
    }

    public static synchronized CameraDiscovery getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CameraDiscovery(context);
        }
        return sInstance;
    }

    /** A search already running goes on; it stops after durationMs. */
    public synchronized void startDiscovery(long durationMs) {
        // getSystemService may have returned null; in that case discovery silently does nothing.
        if (mRunning || mNsdManager == null) {
            return;
        }
        try {
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this);
            // Set only after discoverServices returned without throwing, so a failed start
            // schedules no stop and leaves the object ready for another call.
            mRunning = true;
            App.sScheduledExecutor.schedule(this::stopDiscovery, durationMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            Log.w(TAG, "discovery unavailable", e);
        }
    }

    private synchronized void stopDiscovery() {
        // The check makes a late scheduled stop harmless after onStartDiscoveryFailed has already
        // cleared the flag.
        if (mRunning) {
            mRunning = false;
            mNsdManager.stopServiceDiscovery(this);
        }
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {
        mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "not resolved: " + serviceInfo.getServiceName());
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                ContentValues values = new ContentValues();
                values.put("ip_address", serviceInfo.getHost().getHostAddress());
                // The service name is used as the row key; when no cameras row has that key, the
                // update changes nothing.
                mContext.getContentResolver().update(Uri.withAppendedPath(CamerasTable.CONTENT_URI,
                        serviceInfo.getServiceName()), values, null, null);
            }
        });
    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        mRunning = false;
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
