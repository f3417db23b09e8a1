/*
 * Holds the state the whole process shares: the application instance, two executors, a foreground
 * flag, the user agent and the bitmap cache. attachBaseContext stores the instance first, so
 * static helpers such as isConnected work as soon as the base context exists. onCreate then lets
 * the single main thread time out, sizes the bitmap cache and registers with
 * ProcessLifecycleOwner, whose start and stop callbacks set sInForeground. The class also gives
 * WorkManager its configuration and sets up the camera SDK with the current access token.
 */
package com.telvilix;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;

import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.videogo.openapi.EZGlobalSDK;

import uk.co.senab.bitmapcache.BitmapLruCache;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class App extends Application implements DefaultLifecycleObserver, Configuration.Provider {

    /**
     * Set in attachBaseContext, which runs before onCreate, so getInstance and isConnected return
     * a usable instance from then on.
     */
    private static App sInstance;

    public static boolean sDemoMode;
    /**
     * Created statically: content providers start before Application.onCreate and already use it.
     * One thread, so panel replies are handled in the order they arrive.
     */
    public static final ThreadPoolExecutor sMainExecutor = new ThreadPoolExecutor(1, 1, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Two threads for delayed and periodic work, kept apart from the one-thread main executor so
     * timed tasks do not wait behind queued panel replies.
     */
    public static final ScheduledThreadPoolExecutor sScheduledExecutor = new ScheduledThreadPoolExecutor(2);
    /** True while any activity of the process is started; both names are the same flag. */
    public static final AtomicBoolean sInForeground = new AtomicBoolean();
    public static final AtomicBoolean sIsInForeground = sInForeground;
    public static String sUserAgent = "Telvilix/1.0 (Android " + Build.VERSION.RELEASE + ")";
    /** Dealer logo and camera snapshots, an eighth of the heap at most. */
    public static BitmapLruCache sBitmapLruCache;

    public static App getInstance() {
        return sInstance;
    }

    /** Readies the camera SDK for the signed-in user (again after a new sign-in). */
    public static void initEzViz() {
        // Reads the stored access token, so it must run after sign-in has stored one;
        // LoginActivity calls it while loading the account and starting the session, and the live
        // player calls it on each create.
        EZGlobalSDK.init(AlulaRequest.getServer(), SharedHttpClient.getInstance().getToken().getAccessToken());
    }

    public static boolean isConnected() {
        // Depends on sInstance, so it is only valid after attachBaseContext; a missing manager or
        // no active network both give false.
        final ConnectivityManager cm = (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }

    /**
     * WorkManager starts from here: there is no merged manifest to bring its own initializer. The
     * app's one process is named, as a host may leave the application info's process name empty.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With the core timeout set, the single thread ends after 30 idle seconds and a new one
        // starts with the next task; tasks still run one at a time in queue order.
        sMainExecutor.allowCoreThreadTimeOut(true);
        // The budget is an eighth of the heap limit in bytes, e.g. a 256 MB limit gives 33554432
        // bytes.
        sBitmapLruCache = new BitmapLruCache(getResources(), (int) (Runtime.getRuntime().maxMemory() / 8));
        // Registers the process lifecycle, whose onStart comes when the first activity starts and
        // whose onStop comes after the last one stops, rather than following any single screen.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        sInForeground.set(true);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        sInForeground.set(false);
    }
}
