/*
 * Keeps a process-wide singleton map from string keys to command-state strings. ConcurrentHashMap
 * lets any thread read or clear it without extra locking.
 */
package com.telvilix.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of the Z-Wave commands in flight, by device and node.
 */
public class ZwaveCommandMarshaller {

    private static final ZwaveCommandMarshaller sInstance = new ZwaveCommandMarshaller();

    private final ConcurrentHashMap<String, String> mCommandStates = new ConcurrentHashMap<>();

    public static ZwaveCommandMarshaller getInstance() {
        return sInstance;
    }

    /**
     * Forgets every command in flight, as a fresh sync of a panel makes them moot.
     */
    public void resetAllCommandStates() {
        mCommandStates.clear();
    }
}
