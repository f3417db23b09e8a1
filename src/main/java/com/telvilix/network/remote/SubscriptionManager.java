package com.telvilix.network.remote;

import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.telvilix.enums.DeviceType;
import com.telvilix.network.remote.commands.AlulaRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to track device subscriptions and unsubscribe the channels of devices that
 * get evicted from the cache.
 */
public class SubscriptionManager {
    private static final String TAG = SubscriptionManager.class.getSimpleName();

    // Total weight of subscriptions the cache can hold. Helix devices weigh 3, legacy devices 2.
    private static int SUBSCRIPTION_LIMIT = 99;

    // The DeviceID we're focused on.
    private String mDeviceId;

    // Channel to consumerTag maps, keyed by DeviceID.
    private final LruCache<String, HashMap<String, String>> mSubscriptions;

    /**
     * The limit is in weight units, not entries. For example, 33 Helix devices (3 each) fill 99,
     * and 49 legacy devices (2 each) use 98. The rest weigh 1.
     */
    private SubscriptionManager() {
        // Initialize the subscription cache.
        mSubscriptions = new LruCache<String, HashMap<String, String>>(SUBSCRIPTION_LIMIT) {
            @Override
            protected void entryRemoved(boolean evicted, String deviceId,
                                        HashMap<String, String> oldSub,
                                        HashMap<String, String> newSub) {
                // Only real evictions unsubscribe. remove() and put() replacements also arrive
                // here with evicted false, and their channels are dropped without unsubscribe
                // requests.
                if (evicted) {
                    // Check to see if the device that was evicted is the one we're managing.
                    if (deviceId.equals(mDeviceId)) {
                        // Log a breadcrumb.
                        Log.d(TAG, "Protecting: " + deviceId);
                        // Put the protected device back into the cache.
                        mSubscriptions.put(deviceId, oldSub);
                    } else {
                        // Log a breadcrumb.
                        Log.d(TAG, "Evicted: " + deviceId);

                        // The device is really evicted. Clean up after ourselves.
                        for (Map.Entry<String, String> channelEntry : oldSub.entrySet()) {
                            String channel = channelEntry.getKey();
                            String consumerTag = channelEntry.getValue();
                            AlulaRequest.requestUnsubscribeFromChannel(channel, consumerTag);
                        }
                    }
                }
            }

            @Override
            protected int sizeOf(String key, HashMap<String, String> value) {
                // The weight comes from the key alone, so it stays the same for the entry's
                // lifetime, as LruCache requires.
                DeviceType deviceType = DeviceType.determineDeviceType(key);
                if (DeviceType.isHelixFamily(deviceType) || DeviceType.isNewHelixFamily(deviceType)) {
                    return 3;
                } else if (DeviceType.isLegacyDevice(deviceType)) {
                    return 2;
                } else {
                    return 1;
                }
            }
        };
    }

    public static SubscriptionManager getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Forget the protected device and evict all subscriptions.
     */
    public void disconnect() {
        // Cleared before evictAll() so that the protected device is not put back. That way every
        // device's channels are unsubscribed.
        mDeviceId = null;

        // Any exception thrown during eviction, including from the unsubscribe calls, is
        // swallowed.
        try {
            mSubscriptions.evictAll();
        } catch (Exception e) {
            // Okay
        }
    }

    /**
     * Add the DeviceID to our subscription manager with an empty subscription map, replacing any
     * existing one.
     *
     * @param deviceId The DeviceID we're managing.
     */
    public void init(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        // Log a breadcrumb.
        Log.d(TAG, "Added: " + deviceId);

        // Add the DeviceId to the cache.
        mSubscriptions.put(deviceId, new HashMap<>());
    }

    /**
     * Check if I'm subscribed to any channels for this DeviceId.
     *
     * @param deviceId The DeviceID we see.
     * @return True if we're trying to track the device, otherwise false.
     */
    public boolean isSubscribed(String deviceId) {
        // A device added by init() alone has an empty map and counts as not subscribed. get() also
        // marks the device as recently used. A null ID throws here because there is no empty
        // check.
        final HashMap<String, String> map = mSubscriptions.get(deviceId);
        return (map != null && !map.isEmpty());
    }

    /**
     * Make sure the cache doesn't prune this device.
     *
     * @param deviceId The DeviceID we want to protect from eviction.
     */
    public void protect(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        // Log a breadcrumb.
        Log.d(TAG, "Protected: " + deviceId);

        // Set the device we're caching now.
        mDeviceId = deviceId;
    }

    /**
     * Tell SubscriptionManager we're managing the following <code>deviceId</code>,
     * <code>channel</code>, and <code>consumerTag</code> so it can prune it when necessary.
     *
     * @param deviceId    The DeviceID being asked for telemetry.
     * @param channel     The Telemetry channel name.
     * @param consumerTag The Telemetry consumerTag.
     */
    public void startManaging(String deviceId, String channel, String consumerTag) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        // Log a breadcrumb.
        Log.d(TAG, "Start Managing: " + deviceId);

        // Try to find the device's subscriptions. If it doesn't exist, create them.
        HashMap<String, String> subscriptionMap = mSubscriptions.get(deviceId);
        // init() adds a fresh map. Its small weight keeps it from being evicted by its own
        // insertion, so the second get() finds it.
        if (subscriptionMap == null) {
            init(deviceId);
            subscriptionMap = mSubscriptions.get(deviceId);
        }

        // Add the channel and consumerTag key and values.
        subscriptionMap.put(channel, consumerTag);
    }

    /**
     * Tell SubscriptionManager we're no longer managing, and it can forget about
     * <code>deviceId</code>.
     *
     * @param deviceId The DeviceID no longer being asked for telemetry.
     */
    public void stopManaging(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        // Log a breadcrumb.
        Log.d(TAG, "Stop Managing: " + deviceId);

        // Remove the device from the cache.
        mSubscriptions.remove(deviceId);
    }

    /**
     * Move the provided <code>deviceId</code> to the head of the queue, so it's not pruned.
     *
     * @param deviceId The <code>deviceId</code> to tickle.
     */
    public void tickle(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        // Log a breadcrumb.
        Log.d(TAG, "Tickled: " + deviceId);

        // Tickle the cache.
        mSubscriptions.get(deviceId);
    }

    private static final class InstanceHolder {
        private static final SubscriptionManager sInstance = new SubscriptionManager();
    }
}
