/*
 * Prepares and tears down the process around each Robolectric test. start launches CloudStub on a
 * port it chooses, using the JVM's trust store, points the telvilix.server system property at it
 * and then performs the process start-up. stop closes the shared web socket and the stub. await
 * polls a condition from the test thread while running the main looper's work, and fails after 30
 * s of wall time.
 */
package com.telvilix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.telvilix.network.remote.SharedWebSocket;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import cloud.CloudStub;

/**
 * The host around the app under test: what a device does at process start and Robolectric leaves
 * out, and the stand-in cloud service on a free local port, which the app's server setting names.
 */
public final class Host {

    private Host() {
    }

    /**
     * Creates the manifest's start-up provider, which ties the process lifecycle to the activities,
     * and a new process's WorkManager: its static one would outlive the test, with the process
     * check it made, perhaps between two tests, where no process name is set.
     */
    public static void startProcess() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.telvilix.androidx-startup");
        final Configuration configuration = App.getInstance().getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(App.getInstance(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    public static void start() throws Exception {
        // Port 0 lets CloudStub pick a free port, which it returns, so each test gets its own
        // address.
        final int port = CloudStub.start(0, System.getProperty("javax.net.ssl.trustStore"), "changeit", "stubs/server/data.json");
        System.setProperty("telvilix.server", "https://localhost:" + port);
        startProcess();
    }

    public static void stop() {
        SharedWebSocket.getInstance().shutdown();
        CloudStub.stop();
    }

    /**
     * Runs the main thread's due work until the condition holds, for at most 30 s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(condition, Duration.ZERO);
    }

    /**
     * As await, and each round moves the main thread's clock on by the step, so delayed work runs.
     */
    public static void await(Callable<Boolean> condition, Duration step) throws Exception {
        // The limit is wall time, not the looper's clock, so a large step does not shorten the
        // wait.
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A zero step runs only tasks already due; idling and then sleeping 50 ms gives
            // background threads time to post their results before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(50);
        }
    }
}
