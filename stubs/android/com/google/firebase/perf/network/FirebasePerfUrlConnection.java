/*
 * Stand-in for Firebase Performance's URL instrumentation (com.google.firebase:firebase-perf is not
 * served by Maven Central). It records nothing and hands the connection back unchanged.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    /**
     * The real instrument() returns a wrapper around an HTTP or HTTPS connection that records
     * request metrics for Performance Monitoring.
     */
    public static Object instrument(Object connection) {
        return connection;
    }
}
