package com.telvilix.network.remote;

import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.telvilix.App;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.Token;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Our client to handle all of our HTTP connections.
 *
 * @see Token
 */
public class SharedHttpClient {
    private static final String TAG = SharedHttpClient.class.getSimpleName();

    // The access and refresh token.
    private final Token mToken = new Token();
    // The socket factory.
    private TLSSocketFactory mSocketFactory;

    /**
     * Loads the cached token first. Failures of the provider install or of TLS setup are only
     * logged, leaving mSocketFactory null in the second case.
     */
    private SharedHttpClient() {
        // Load the Alula credential, if it's present.
        mToken.loadFromCache();

        // Initialize the TLS stack.
        try {
            ProviderInstaller.installIfNeeded(App.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mSocketFactory = new TLSSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on first use through the holder class. The JVM's class initialization makes this
     * thread-safe.
     */
    public static SharedHttpClient getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Request a web resource at <code>url[, headers]</code> with the HTTP <b>DELETE</b> method.
     *
     * @param urlString Address of the resource.
     * @return An <code>HttpsURLConnection</code> connection.
     */
    public HttpsURLConnection delete(String urlString) throws IOException {
        return delete(urlString, null);
    }

    /**
     * Request a web resource at <code>url[, headers]</code> with the HTTP <b>DELETE</b> method.
     *
     * @param urlString Address of the resource.
     * @param headers   The headers to pass with your request.
     * @return An <code>HttpsURLConnection</code> connection.
     */
    public HttpsURLConnection delete(String urlString, HashMap<String, String> headers)
            throws IOException {
        // The cast assumes an https URL; an http URL makes it throw ClassCastException. DELETE
        // never sets doOutput, so no body is sent.
        HttpsURLConnection connection = (HttpsURLConnection)
                FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
        connection.setRequestMethod("DELETE");
        return sendRequest(connection, headers, null, null);
    }

    /**
     * Request a web resource at <code>url[, headers]</code> with the HTTP <b>GET</b> method.
     *
     * @param urlString Address of the resource.
     * @return An <code>HttpsURLConnection</code> connection.
     */
    public HttpsURLConnection get(String urlString) throws IOException {
        return get(urlString, null, null);
    }

    /**
     * Request a web resource at <code>url[, headers]</code> with the HTTP <b>GET</b> method.
     *
     * @param urlString Address of the resource.
     * @param headers   The headers to pass with your request.
     * @param params    The query string parameters to add to your GET request.
     * @return An <code>HttpsURLConnection</code> connection.
     */
    public HttpsURLConnection get(String urlString, HashMap<String, String> headers,
                                  QueryStringParams params) throws IOException {
        // The query string is attached before the connection is opened.
        HttpsURLConnection connection = (HttpsURLConnection)
                FirebasePerfUrlConnection.instrument(new URL(getUrlWithQueryString
                        (urlString, params)).openConnection());
        return sendRequest(connection, headers, null, null);
    }

    /**
     * Request a web resource at <code>url[, headers]</code> with the HTTP <b>GET</b> method.
     *
     * @param urlString Address of the resource.
     * @param params    The query string parameters to add to your GET request.
     * @return An <code>HttpsURLConnection</code> connection.
     */
    public HttpsURLConnection get(String urlString, QueryStringParams params) throws IOException {
        return get(urlString, null, params);
    }

    public Token getToken() {
        return mToken;
    }

    /**
     * Get the provided query string params and build the URL for the request.
     *
     * @param urlString Address of the resource.
     * @param params    The query string parameters to add to your GET request.
     * @return The URL with the provided parameters attached.
     */
    public String getUrlWithQueryString(String urlString, QueryStringParams params) {
        // Params are appended after "?" only when there is at least one. Without params the URL is
        // returned as given.
        if (params != null && params.size() > 0) {
            urlString += "?" + params.getParamString();
        }
        return urlString;
    }

    /**
     * Request a web resource at <code>url[, headers]</code> with the HTTP <b>HEAD</b> method.
     *
     * @param urlString Address of the resource.
     * @return An <code>HttpsURLConnection</code> connection.
     */
    public HttpsURLConnection head(String urlString, HashMap<String, String> headers)
            throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
        connection.setRequestMethod("HEAD");
        return sendRequest(connection, headers, null, null);
    }

    /**
     * Check the current Alula token for validity, and if it's expired, use the refresh token to
     * obtain a new one.
     *
     * @return The current access token.
     */
    public synchronized String maybeRefreshToken() {
        // If the token is expired, try to refresh it.
        if (mToken.isExpired()) {
            // A token that cannot be refreshed goes straight to the login broadcast with no
            // retries.
            if (mToken.isRefreshable()) {
                // There are up to 5 attempts, with a 2 s sleep after every failure, including the
                // last. If all fail, the thread blocks for 10 s plus request time. The method is
                // synchronized, so concurrent callers queue rather than refresh in parallel.
                boolean loginSuccessful = false;

                // Try to refresh five times before giving up.
                for (int i = 0; i < 5 && !loginSuccessful; ++i) {
                    // Call the api to refresh the token.
                    String response = AlulaRequest.refreshAccessToken(mToken.getRefreshToken());

                    // Handle the response.
                    loginSuccessful = AlulaResponse.handleTokenRefresh(response);

                    // If we failed the login, sleep 2 seconds, and try again.
                    if (!loginSuccessful) {
                        SystemClock.sleep(2000);
                    }
                }

                // The login broadcast goes out only after all 5 attempts have failed. The method
                // still returns whatever access token mToken holds.
                if (!loginSuccessful) {
                    LocalBroadcastManager.getInstance(App.getInstance())
                                         .sendBroadcast(new Intent("ACTION_LOGIN_NEEDED"));
                }
            } else {
                LocalBroadcastManager.getInstance(App.getInstance())
                                     .sendBroadcast(new Intent("ACTION_LOGIN_NEEDED"));
            }
        } else {
            // Re-open the socket if we have a valid access token.
            SharedWebSocket.getInstance().connect();
        }

        // Return the access token.
        return mToken.getAccessToken();
    }

    /**
     * Patches are used to modify an existing resource. Sent as a POST with a method override.
     *
     * @param urlString   Address of the resource.
     * @param headers     A map containing the headers to send.
     * @param outputBytes The bytes to send.
     * @param contentType The MIME type of the body content, <code>null</code> to ignore.
     * @return An <code>HttpsURLConnection</code> connection.
     */
    public HttpsURLConnection patch(String urlString, HashMap<String, String> headers,
                                    byte[] outputBytes, String contentType) throws IOException {
        // Configure the method override.
        headers.put("X-HTTP-Method-Override", "PATCH");

        // Make the underlying POST request.
        return post(urlString, headers, outputBytes, contentType);
    }

    public HttpsURLConnection post(String urlString) throws IOException {
        return post(urlString, null, null, null);
    }

    public HttpsURLConnection post(String urlString, byte[] outputBytes) throws IOException {
        return post(urlString, null, outputBytes, null);
    }

    public HttpsURLConnection post(String urlString, byte[] outputBytes, String contentType)
            throws IOException {
        return post(urlString, null, outputBytes, contentType);
    }

    /**
     * Posts are used to create something on the remote server.
     *
     * @param urlString   Address of the resource.
     * @param headers     A map containing the headers to send.
     * @param outputBytes The bytes to send.
     * @param contentType The MIME type of the body content, <code>null</code> to ignore.
     * @return An <code>HttpsURLConnection</code> connection.
     */
    public HttpsURLConnection post(String urlString, HashMap<String, String> headers,
                                   byte[] outputBytes, String contentType) throws IOException {
        // doOutput must be set here so that sendRequest writes the body. The explicit method keeps
        // it a POST.
        HttpsURLConnection connection = (HttpsURLConnection)
                FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());

        // Flag that this connection can write.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        return sendRequest(connection, headers, contentType, outputBytes);
    }

    public HttpsURLConnection put(String urlString, byte[] outputBytes) throws IOException {
        return put(urlString, null, outputBytes, null);
    }

    public HttpsURLConnection put(String urlString, HashMap<String, String> headers)
            throws IOException {
        return put(urlString, headers, null, null);
    }

    /**
     * Puts are used to create or modify data on the remote server.
     *
     * @param urlString   Address of the resource.
     * @param headers     A map containing the headers to send.
     * @param outputBytes The bytes to send.
     * @param contentType The MIME type of the body content, <code>null</code> to ignore.
     * @return An <code>HttpsURLConnection</code> connection.
     */
    public HttpsURLConnection put(String urlString, HashMap<String, String> headers,
                                  byte[] outputBytes, String contentType) throws IOException {
        // Same flow as post(). A put with null bytes still connects, just without a body.
        HttpsURLConnection connection = (HttpsURLConnection)
                FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());

        // Flag that this connection can write.
        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");
        return sendRequest(connection, headers, contentType, outputBytes);
    }

    /**
     * Applies the headers, connects and writes the body, if any.
     *
     * @param connection  An <code>HttpsURLConnection</code>.
     * @param headers     A map containing the headers to send.
     * @param contentType The MIME type of the body content, <code>null</code> to ignore.
     * @param outputBytes The bytes to send.
     * @return An <code>HttpsURLConnection</code>.
     */
    private HttpsURLConnection sendRequest(HttpsURLConnection connection,
                                           HashMap<String, String> headers,
                                           String contentType, byte[] outputBytes)
            throws IOException {
        int retries = 0;
        // Waits for connectivity for at most 10 one-second sleeps, then carries on whether or not
        // a network came up. This blocks the calling thread.
        while (!App.isConnected() && retries++ < 10) { // max sleep 10 seconds
            SystemClock.sleep(1000);
        }

        // The method is read before connecting and decides the Cache-Control header below.
        final String method = connection.getRequestMethod();

        // Caller headers are applied first. The User-Agent and Content-Type set below replace any
        // caller value of the same name. Cache-Control is added rather than set, so a caller value
        // is kept as well.
        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }

        // A null factory means construction failed, and the connection keeps its default socket
        // factory.
        if (mSocketFactory != null) {
            connection.setSSLSocketFactory(mSocketFactory);
        }

        // Never true in this build.
        if ("prod".equals("mesh")) {
            connection.setHostnameVerifier((hostname, session) -> true);
        }

        connection.setRequestProperty("User-Agent", App.sUserAgent);

        // If a content type was provided, write it as a header.
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }

        // Disable caching for GET and HEAD requests.
        if ("get".equalsIgnoreCase(method) || "head".equalsIgnoreCase(method)) {
            connection.addRequestProperty("Cache-Control", "max-age=0");
        }

        // A body is written only when it is non-empty and the connection was opened for output
        // (post/put). A put with no bytes just connects. Fixed-length mode must be set before
        // connect(). It sends Content-Length and streams without buffering the whole body.
        if (outputBytes != null && outputBytes.length > 0 && connection.getDoOutput()) {
            // Configure the streaming mode.
            connection.setFixedLengthStreamingMode(outputBytes.length);

            // Attempt the connection.
            connection.connect();

            // Open the data output stream.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // Send the data in one bite.
            outputStream.write(outputBytes);

            // Clean up afterwards.
            outputStream.flush();
            outputStream.close();
        } else {
            // Attempt the connection.
            connection.connect();
        }

        // getResponseCode() blocks until the response headers arrive and can throw IOException. A
        // 401 broadcasts a login request carrying the URL, but the connection is still returned
        // for the caller to read.
        if (connection.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            Intent intent = new Intent("ACTION_LOGIN_NEEDED");
            intent.putExtra("EXTRA_RECEIVED_401", true);
            intent.putExtra("EXTRA_URL", connection.getURL().toExternalForm());
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        }

        return connection;
    }

    private static final class InstanceHolder {
        private static final SharedHttpClient sInstance = new SharedHttpClient();
    }
}
