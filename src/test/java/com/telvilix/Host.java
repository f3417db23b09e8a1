package com.telvilix;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/**
 * What a device does at process start and Robolectric leaves out: it creates the manifest's
 * start-up provider, which ties the process lifecycle to the activities.
 */
public final class Host {

    private Host() {
    }

    public static void startProcess() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.telvilix.androidx-startup");
    }
}
