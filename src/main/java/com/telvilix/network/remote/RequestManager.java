/*
 * Tracks outgoing JSON requests by request id in one process-wide map until a response or a timer
 * retires them. trackRequest wraps each request in an EphemeralRequest, whose constructor
 * schedules a timeout task on App.sScheduledExecutor. updateRequestState reads data.requestId and
 * data.cmdrsp from a response and either drops the entry or records the new state and response.
 * Entries leave the map through remove, purge or the timeout task, and remove also cancels the
 * timer.
 */
package com.telvilix.network.remote;

import android.text.TextUtils;

import com.telvilix.App;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class is used to track ephemeral requests until they are answered or time out.
 */
public class RequestManager {
    private static final String TAG = RequestManager.class.getSimpleName();

    /**
     * Keyed by request id and read or written from callers and the executor thread, hence the
     * concurrent map.
     */
    private final ConcurrentHashMap<String, EphemeralRequest> mRequestCache = new ConcurrentHashMap<>();

    public static RequestManager getInstance() {
        return RequestManager.InstanceHolder.sInstance;
    }

    public EphemeralRequest getRequest(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return null;
        } else {
            return mRequestCache.get(requestId);
        }
    }

    /**
     * Clears entries without cancelling their timers; a timer that fires later finds no entry to
     * remove.
     */
    public void purge() {
        mRequestCache.clear();
    }

    public void remove(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }

        // Cancel the future.
        EphemeralRequest request = mRequestCache.remove(requestId);
        if (request != null) {
            request.cancel();
        }
    }

    public void trackRequest(JSONObject request) {
        EphemeralRequest ephemeralRequest = new EphemeralRequest(request);
        // A request with an id already in the map replaces the older entry, whose timer keeps
        // running.
        mRequestCache.put(ephemeralRequest.getRequestId(), ephemeralRequest);
    }

    public void updateRequestState(JSONObject response) {
        if (response == null) {
            return;
        }

        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return;
        }

        String requestId = data.optString("requestId");
        EphemeralRequest request = mRequestCache.get(requestId);
        if (request == null) {
            return;
        }

        // Lowercased so that "ACK" and "SendMfd" both match below; a missing cmdrsp becomes
        // "unknown" and is stored as the state.
        String command = data.optString("cmdrsp", "unknown").toLowerCase();

        // Remove ACK and send responses from the cache.
        if ("ack".equals(command) || command.startsWith("send")) {
            remove(requestId);
            return;
        }

        request.setState(command);
        request.setResponse(response);
    }

    private static final class InstanceHolder {
        private static final RequestManager sInstance = new RequestManager();
    }

    public static class EphemeralRequest {
        private final String mDeviceId;
        private final JSONObject mRequest;
        private final String mRequestId;
        private final int mTimeout;
        private final ScheduledFuture<?> mFuture;
        private JSONObject mResponse;
        private String mState = "requested";

        public EphemeralRequest(JSONObject request, int timeout) {
            // A request without deviceId or requestId gets a random UUID, so every tracked request
            // still has a key.
            mDeviceId = request.optString("deviceId", UUID.randomUUID().toString());
            mRequestId = request.optString("requestId", UUID.randomUUID().toString());
            mRequest = request;
            mTimeout = timeout;

            // Prepare the timeout.
            Runnable futureRunnable = () -> {
                // Only a request still in its initial state counts as timed out; one that already
                // received a response keeps its state when the timer fires.
                if ("requested".equalsIgnoreCase(mState)) {
                    // No response arrived in time.
                    mState = "timeout";
                }

                // Removes the entry only if the map still holds this very object, so a newer
                // request that reused the id is left in place.
                if ("timeout".equalsIgnoreCase(mState)) {
                    // If we timed out, remove the request from the cache.
                    getInstance().mRequestCache.computeIfPresent(mRequestId,
                            (id, cached) -> cached == this ? null : cached);
                }
            };

            // The timeout is in seconds, for example 15 through the one-argument constructor.
            mFuture = App.sScheduledExecutor.schedule(futureRunnable, timeout, TimeUnit.SECONDS);
        }

        public EphemeralRequest(JSONObject request) {
            this(request, 15);
        }

        /**
         * cancel(true) stops a pending timer and may interrupt one that is running; calling it
         * again does nothing.
         */
        public void cancel() {
            if (mFuture == null) {
                return;
            }

            if (mFuture.isCancelled()) {
                return;
            }

            mFuture.cancel(true);
        }

        public String getDeviceId() {
            return mDeviceId;
        }

        public JSONObject getRequest() {
            return mRequest;
        }

        public String getRequestId() {
            return mRequestId;
        }

        public JSONObject getResponse() {
            return mResponse;
        }

        public String getState() {
            return mState;
        }

        public int getTimeout() {
            return mTimeout;
        }

        public void setResponse(JSONObject response) {
            mResponse = response;
        }

        public void setState(String state) {
            // The state is stored before any cancel, so a cancelled request keeps its last state
            // and stays in the map until remove or purge.
            mState = state;

            // Take the ack or mfd response as a cue that it's time to move on.
            if (state.startsWith("ack") || state.startsWith("sendMfd")) {
                cancel();
            }

            // Take the nak as a cue that it's time to move on.
            if ("nak".equalsIgnoreCase(state)) {
                cancel();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            EphemeralRequest request = (EphemeralRequest) o;
            // Two requests are equal when their request ids match, whatever their state or
            // response.
            return Objects.equals(mRequestId, request.mRequestId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mRequestId);
        }

        @Override
        public String toString() {
            String result = "RequestId: " + mRequestId;
            result += "\nState: " + mState;
            // The timeout length is printed only when the request actually timed out.
            if ("timeout".equalsIgnoreCase(mState)) {
                result += "\nTimeout: " + mTimeout + " seconds";
            }

            // toString(2) declares JSONException, so a formatting failure leaves only the id and
            // state lines in the result.
            try {
                result += "\nRequest: " + mRequest.toString(2);
                if (mResponse != null) {
                    result += "\nResponse: " + mResponse.toString(2);
                }
            } catch (Exception e) {
                // Ignore JSON formatting errors.
            }

            return result;
        }
    }
}
