/*
 * Keeps one shared web socket to the remote server, opens it only when several conditions hold,
 * and turns incoming text frames into calls to channel-specific handlers. connect builds the
 * socket with the current access token and attaches an OurSocketAdapter, whose callbacks set the
 * connection state, tear everything down on errors or disconnects, and pass each text frame to
 * receive for parsing on the main executor. A reply on channel "*" with a sessionId and a "ready"
 * message starts subscribeToChannels, which reads the non-suspended devices from the database and
 * requests per-device channel subscriptions. The server's subscribe replies are then recorded in
 * SubscriptionManager and, for some channels, broadcast inside the app. Most request overrides
 * forward device commands to request builders, and send writes text over the socket only while
 * connected; the shared state is mWebSocket, the connection state inherited from CommPath, and the
 * mIsSubscribing flag.
 */
package com.telvilix.network.remote;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.telvilix.App;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ColorComponent;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.HelixRequest;
import com.telvilix.network.remote.commands.KeypadRequest;
import com.telvilix.network.remote.handlers.AuthResponse;
import com.telvilix.network.remote.handlers.EventResponse;
import com.telvilix.network.remote.handlers.HelixResponse;
import com.telvilix.network.remote.handlers.KeypadResponse;
import com.telvilix.network.remote.handlers.StatusResponse;
import com.telvilix.util.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton that extends CommPath<String>, so the inherited string path is served
 * by receive and send(String). The state checks and changes used below (isConnected, isConnecting,
 * setConnecting, setConnected, setDisconnected) come from CommPath. connect and disconnectSocket
 * are synchronized on this instance, but the message handlers and send are not.
 */
public class SharedWebSocket extends CommPath<String>
{
    private static final String TAG = "SharedWebSocket";

    // The web socket itself
    private WebSocket mWebSocket;

    /**
     * Set while a subscribeToChannels pass is queued or running, so that a second call during that
     * pass returns at once instead of sending duplicate subscription requests. It is cleared at
     * the end of each pass and also by disconnectSocket, so a new connection can subscribe again.
     */
    private final AtomicBoolean mIsSubscribing = new AtomicBoolean();

    /**
     * The nested holder class delays creating the single instance until getInstance first touches
     * it. Java class initialisation then guarantees the instance is built only once, even when
     * several threads call getInstance at the same moment.
     */
    private static final class InstanceHolder
    {
        private static final SharedWebSocket sInstance = new SharedWebSocket();
    }

    /**
     * Public access to singleton.
     *
     * @return The singleton web socket.
     */
    public static SharedWebSocket getInstance()
    {
        // Every caller gets this same object, so its socket, connection state and subscribing flag
        // are shared across the whole process.
        return InstanceHolder.sInstance;
    }

    /**
     * Private constructor for singleton.
     */
    private SharedWebSocket()
    {
    }

    /**
     * Sends ACTION_SOCKET_SUBSCRIBED with the device id through LocalBroadcastManager, so only
     * receivers registered inside this app process get it. processSubscription calls this only for
     * device.helix and device.keypad subscriptions that carry a non-empty device id.
     */
    private void announceSubscription(final String deviceId)
    {
        Intent ourIntent = new Intent("ACTION_SOCKET_SUBSCRIBED");
        ourIntent.putExtra("EXTRA_DEVICE_ID", deviceId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(ourIntent);
    }

    /**
     * Open connection.
     */
    public synchronized void connect()
    {
        // Need token.
        Token token = SharedHttpClient.getInstance().getToken();

        // We are trying to create a socket.
        // It will proceed asynchronously.
        // BUT, we need to test all the conditions we can before getting
        // started.

        // Don't connect if we are in demo mode.
        if (App.sDemoMode)
        {
            // In demo mode no socket is ever opened. Elsewhere in this class, send drops every
            // message in that mode and isSubscribedToDevice reports true for any non-empty id.
            return;
        }

        // App has to be foreground and connected.
        if (!(App.sIsInForeground.get() && App.isConnected()))
        {
            // Both the foreground flag and network connectivity must be true. If either is false
            // the method returns with the state unchanged, and no retry is scheduled here, so a
            // later call must try again.
            return;
        }

        // Already connecting?
        if (isConnecting())
        {
            // Because connect is synchronized and both of these checks read the inherited state,
            // repeated calls while an attempt is pending or a socket is open simply return and do
            // nothing.
            return;
        }

        // Already connected?
        if (isConnected())
        {
            return;
        }

        // Ensure we have a legit token. Needed to establish the web socket.

        // Is the token expired?
        if (token.isExpired())
        {
            // With an expired token the method returns before setConnecting, so the state stays as
            // it was and a later call can still proceed once the token has been refreshed.
            return;
        }

        // The state is marked connecting before the asynchronous connect starts, so later calls
        // return at the isConnecting check until onConnected, onConnectError, onDisconnected or a
        // failed setup below changes it.
        setConnecting();

        // We're about to make a web socket.  Therefore,
        // any outstanding requests must be aged out.
        // They will never get anywhere now.
        RequestManager.getInstance().purge();

        // Any exception thrown while building or starting the socket is caught below, and the
        // state is reset to disconnected so that the next connect is not blocked by the
        // isConnecting check.
        try
        {
            // 5 sec timeout (5000ms)
            WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
            if ("mesh".equals("prod"))
            {
                TrustManager[] trustManagers = {new InsecureTrustManager()};
                factory.setSocketFactory(new TLSSocketFactory(trustManagers));
                factory.setVerifyHostname(true);
            }
            else
            {
                factory.setSocketFactory(new TLSSocketFactory());
            }

            // The URL is the server base returned by AlulaRequest.getServer(), followed by
            // /ws/v1?access_token= and then the raw token string. The token is read once at the
            // top of connect, before any of the checks run.
            mWebSocket = factory.createSocket(AlulaRequest.getServer() + "/ws/v1?access_token=" + token.getAccessToken());
            // Allowing a missing close frame makes the library treat a peer that drops the
            // connection without sending a close frame as a normal close rather than reporting an
            // error.
            mWebSocket.setMissingCloseFrameAllowed(true);
            // The User-Agent header is added to the opening handshake request that the socket
            // sends to the server.
            mWebSocket.addHeader("User-Agent", App.sUserAgent);
            // A fresh OurSocketAdapter is attached to each new socket. Its callbacks drive
            // setConnected, the full teardown, reconnects after a server close, and the handling
            // of incoming messages.
            mWebSocket.addListener(new OurSocketAdapter());
            // connectAsynchronously returns at once. The outcome arrives later on a thread run by
            // the library, through onConnected or onConnectError on the adapter.
            mWebSocket.connectAsynchronously();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Only failures thrown synchronously while setting up the socket reset the state here.
            // Failures that happen later, during the asynchronous connect, reset it through
            // onConnectError.
            setDisconnected();
        }
    }

    /**
     * Disconnect from web socket.
     * Simply disconnect the underlying web socket.
     */
    private synchronized void disconnectSocket()
    {
        // Generally ok to disconnect even if already disconnected, but not connecting.
        if (!isConnected() && !isConnecting())
        {
            // Nothing is done when the state is neither connected nor connecting. This makes
            // repeated teardown harmless: the mWebSocket.disconnect() call below later fires
            // onDisconnected, and that callback's own call into this method returns here because
            // the state has already been set to disconnected.
            return;
        }

        discardScheduledTasks();

        // Disconnect is about to happen on Helix.
        // Let's assume that no subscriptions will persist.
        // This will force us to subscribe when device is selected.
        SubscriptionManager.getInstance().disconnect();
        // The state is set to disconnected before the library disconnect is requested. send
        // therefore stops writing at once, and onDisconnected finds nothing left to tear down.
        setDisconnected();
        if (mWebSocket != null)
        {
            mWebSocket.disconnect();
            // The field is cleared so that the next connect builds a new socket; a closed socket
            // object from the library is never reconnected.
            mWebSocket = null;
        }

        // For now, this is fine no matter what.
        mIsSubscribing.set(false);

        // Outstanding requests are purged here just as they are at the start of connect, because
        // their replies cannot arrive over a socket that is closing.
        RequestManager.getInstance().purge();
    }

    /**
     * Determine if the body of the message represents a connect success response.
     *
     * @param json The body of the response.
     * @return true if it is okay.  Else, false.
     */
    private boolean isConnectSuccessResponse(final JSONObject json)
    {
        // All three tests must pass: channel equal to "*" exactly, a sessionId key holding any
        // value, and a "ready" message. A missing channel defaults to "" and fails this first
        // test.
        if (!json.optString("channel", "").equals("*"))
        {
            return false;
        }

        if (!json.has("sessionId"))
        {
            return false;
        }

        // A missing message defaults to "not ready", so only an explicit ready text passes. For
        // example, {"channel":"*","sessionId":1,"message":"READY"} returns true, because the
        // comparison ignores case.
        return (json.optString("message", "not ready").equalsIgnoreCase("ready"));
    }

    /**
     * Is the given device id subscribed ok?
     * @param deviceId The device.
     * @return if so, true.
     */
    public boolean isSubscribedToDevice(final String deviceId)
    {
        // Null or empty ids report false even in demo mode, because this test runs before the demo
        // check.
        if (TextUtils.isEmpty(deviceId))
        {
            return false;
        }

        if (App.sDemoMode)
        {
            // In demo mode every non-empty id counts as subscribed, since no socket or real
            // subscription exists then.
            return true;
        }

        // Otherwise the answer comes from SubscriptionManager, where processSubscription records
        // each device through startManaging when the server's subscribe reply arrives.
        return SubscriptionManager.getInstance().isSubscribed(deviceId);
    }

    /**
     * Process a web socket channel error.
     *
     * The error detail is read and compared, but no action is taken on it.
     *
     * @param json The payload from which to process.
     */
    private void processChannelError(final JSONObject json)
    {
        // processTextMessage reaches this method only for messages that carry both an event key
        // and an error key. A missing error object or an empty detail string ends the method
        // early.
        JSONObject error = json.optJSONObject("error");
        if (error == null)
        {
            return;
        }

        String errorDetail = error.optString("detail");
        if (TextUtils.isEmpty(errorDetail))
        {
            return;
        }

        "Subscription limit reached".equalsIgnoreCase(errorDetail);
    }

    /**
     * Determine the channel for the event and call processors for the given channel.
     *
     * @param json The payload from which to process.
     */
    private void processEvent(final JSONObject json)
    {
        // Both a non-empty channel and an event object are required. If either is missing, the
        // message is dropped without any SubscriptionManager call.
        String channel = json.optString("channel");
        JSONObject event = json.optJSONObject("event");
        if (TextUtils.isEmpty(channel) || (event == null))
        {
            return;
        }

        // deviceId is read from the event object itself and becomes "" when the event has no such
        // key. That empty id is still passed to tickle.
        String deviceId = event.optString("deviceId");

        // An active subscription is marked healthy.
        SubscriptionManager.getInstance().tickle(deviceId);

        // Channels not listed here fall to the default case. They still tickle the subscription
        // above, but no handler receives them.
        switch (channel)
        {
            case "device.helix":
                // For device.helix, RequestManager gets the event before HelixResponse does, so
                // request tracking is updated from this same event before the response handler
                // runs.
                RequestManager.getInstance().updateRequestState(event);
                HelixResponse.processEvent(event);
                break;
            case "internal.auth":
                AuthResponse.processEvent(event);
                break;
            case "event":
                EventResponse.processEvent(event);
                break;
            case "device.keypad":
                KeypadResponse.processEvent(event);
                break;
            case "device.status":
                StatusResponse.processEvent(event);
                break;
            default:
                break;
        }
    }

    /**
     * Process a subscription
     *
     * @param json The message.
     */
    private void processSubscription(final JSONObject json)
    {
        String channel = json.optString("channel");
        JSONObject subscribe = json.optJSONObject("subscribe");
        // A subscribe reply without a consumerTag is ignored, so startManaging is never called for
        // that device and no broadcast is sent.
        if (TextUtils.isEmpty(channel) || (subscribe == null) || !subscribe.has("consumerTag"))
        {
            return;
        }

        // The consumerTag is handed to startManaging together with the device id and the channel
        // name.
        String consumerTag = subscribe.optString("consumerTag");
        String deviceId = null;
        // For the three device channels, the device id sits directly in the subscribe object. A
        // missing id becomes "" and is still passed to startManaging.
        if (channel.equals("device.helix"))
        {
            deviceId = subscribe.optString("deviceId");
            SubscriptionManager.getInstance().startManaging(deviceId, channel, consumerTag);
            // Only helix subscriptions start an immediate getCurrentHelixData call, and it runs
            // right after the subscription has been recorded.
            getCurrentHelixData(deviceId);
        }
        else if (channel.equals("device.keypad"))
        {
            deviceId = subscribe.optString("deviceId");
            SubscriptionManager.getInstance().startManaging(deviceId, channel, consumerTag);
        }
        else if (channel.equals("device.status"))
        {
            deviceId = subscribe.optString("deviceId");
            SubscriptionManager.getInstance().startManaging(deviceId, channel, consumerTag);
        }
        else if (channel.equals("event"))
        {
            // The device id of an event subscription is found in the event params.
            try
            {
                // For event subscriptions the id is nested under subscribe.event.params.deviceId.
                // getJSONObject and getString throw if any level is missing; the exception is
                // printed, deviceId stays null, and nothing is managed or announced.
                JSONObject event = subscribe.getJSONObject("event");
                JSONObject eventParams = event.getJSONObject("params");
                deviceId = eventParams.getString("deviceId");
                SubscriptionManager.getInstance().startManaging(deviceId, channel, consumerTag);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }

        // Only device.helix and device.keypad subscriptions with a non-empty id are broadcast.
        // Status and event subscriptions are recorded but not announced.
        if (!TextUtils.isEmpty(deviceId))
        {
            if ("device.helix".equals(channel) || "device.keypad".equals(channel))
            {
                announceSubscription(deviceId);
            }
        }
    }

    /**
     * Process text message.
     *
     * @param message The message.
     */
    private void processTextMessage(final String message)
    {
        // Empty frames are skipped before parsing. Text that is not a JSON object makes the
        // constructor throw a JSONException, which is printed and otherwise ignored.
        if (TextUtils.isEmpty(message))
        {
            return;
        }

        try
        {
            JSONObject bodyJson = new JSONObject(message);

            // Only messages with a channel are handled.
            if (!bodyJson.has("channel"))
            {
                return;
            }

            // Events are ALWAYS an official "event" payload from the given "channel".
            if (bodyJson.has("event"))
            {
                // If it has an error, deal with the error.
                if (bodyJson.has("error"))
                {
                    // A message with both event and error goes only to processChannelError.
                    // processEvent is skipped for it, so it produces no tickle and no handler
                    // call.
                    processChannelError(bodyJson);
                }
                else
                {
                    // Just an event
                    processEvent(bodyJson);
                }
            }
            else
            {
                // Is it some other form of response payload from the given "channel".
                if (bodyJson.has("subscribe"))
                {
                    // Subscribe replies are checked before the ready test, so a message that
                    // contains a subscribe key is never mistaken for the connect reply.
                    processSubscription(bodyJson);
                }
                else if (isConnectSuccessResponse(bodyJson))
                {
                    // The server's ready reply has neither an event nor a subscribe key, so it
                    // lands here. For example, {"channel":"*","sessionId":"s","message":"ready"}
                    // passes isConnectSuccessResponse and starts subscriptions for every stored
                    // device.
                    subscribeToChannels();
                }
            }
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Receive a web socket message and process it.
     *
     * @param message The message.
     */
    @Override
    public void receive(final String message)
    {
        // Parsing and handling move off the library's reading thread onto App.sMainExecutor, so
        // the adapter callback returns at once and all message processing runs on that executor.
        App.sMainExecutor.submit(() -> processTextMessage(message));
    }

    /**
     * Most request overrides from here on pass their arguments unchanged to a HelixRequest method
     * with the same or a close name, and then return. None of them checks the connection state
     * before doing so.
     */
    @Override
    public void requestPartitionArmingLevelEnableUpdate(final String deviceId, int partitionIndex, JSONObject configuration)
    {
        HelixRequest.requestPartitionArmingLevelEnableUpdate(deviceId, partitionIndex, configuration);
    }

    @Override
    public void requestArmingLevelNames(final String deviceId)
    {
        HelixRequest.requestArmingLevelNames(deviceId);
    }

    @Override
    public void requestArmingLevelOptionsByLevel(final String deviceId)
    {
        HelixRequest.requestArmingLevelOptionsByLevel(deviceId);
    }

    @Override
    public void requestBusModuleConfiguration(final String deviceId)
    {
        HelixRequest.requestBusModuleConfiguration(deviceId);
    }

    @Override
    public void requestDisarmWithPin(String deviceId, boolean doSilent, boolean doNoEntryDelay, String pin)
    {
        HelixRequest.requestDisarmWithPin(deviceId, doSilent, doNoEntryDelay, pin);
    }

    @Override
    public void requestDuressPin(String deviceId)
    {
        HelixRequest.requestDuressPIN(deviceId);
    }

    @Override
    public void requestEntryDelay(final String deviceId)
    {
        HelixRequest.requestEntryDelay(deviceId);
    }

    @Override
    public void requestExitDelay(final String deviceId)
    {
        HelixRequest.requestExitDelay(deviceId);
    }

    @Override
    public void requestExpansionSlot3Info(final String deviceId)
    {
        HelixRequest.requestExpansionSlot3Info(deviceId);
    }

    @Override
    public void requestFirmwareVersion(final String deviceId)
    {
        HelixRequest.requestFirmwareVersion(deviceId);
    }

    @Override
    public void requestForceArm(final String deviceId, ArmingLevel armingLevel, int number)
    {
        HelixRequest.requestForceArm(deviceId, armingLevel, number);
    }

    @Override
    public void requestGatewayId(final String deviceId)
    {
        HelixRequest.requestGatewayId(deviceId);
    }

    @Override
    public void requestHighestUsedIndices(final String deviceId)
    {
        HelixRequest.requestHighestUsedIndices(deviceId);
    }

    @Override
    public void requestInitiateCommTest(final String deviceId, int partitionNumber, int codedMessageToCentralStation)
    {
        HelixRequest.requestInitiateCommTest(deviceId, partitionNumber, codedMessageToCentralStation);
    }

    @Override
    public void requestLocalSceneAdd(final String deviceId, String sceneName)
    {
        HelixRequest.requestLocalSceneAdd(deviceId, sceneName);
    }

    @Override
    public void requestLocalSceneAddAction(final String deviceId, int sceneIndex, JSONObject newAction)
    {
        HelixRequest.requestLocalSceneAddAction(deviceId, sceneIndex, newAction);
    }

    @Override
    public void requestLocalSceneAddTrigger(final String deviceId, int sceneIndex, JSONObject newTrigger)
    {
        HelixRequest.requestLocalSceneAddTrigger(deviceId, sceneIndex, newTrigger);
    }

    @Override
    public void requestLocalSceneDelete(final String deviceId, int sceneIndex)
    {
        HelixRequest.requestLocalSceneDelete(deviceId, sceneIndex);
    }

    @Override
    public void requestLocalSceneDeleteActions(final String deviceId, int sceneIndex, JSONArray listOfActionIndexes)
    {
        HelixRequest.requestLocalSceneDeleteActions(deviceId, sceneIndex, listOfActionIndexes);
    }

    @Override
    public void requestLocalSceneDeleteTriggers(final String deviceId, int sceneIndex, JSONArray triggersListOfIndexes)
    {
        HelixRequest.requestLocalSceneDeleteTriggers(deviceId, sceneIndex, triggersListOfIndexes);
    }

    @Override
    public void requestLocalSceneExecuteNow(final String deviceId, int localSceneIndex)
    {
        HelixRequest.requestLocalSceneExecuteNow(deviceId, localSceneIndex);
    }

    @Override
    public void requestLocalSceneModify(final String deviceId, int localSceneIndex, boolean enable, String sceneName, JSONArray triggers, JSONArray actions)
    {
        HelixRequest.requestLocalSceneModify(deviceId, localSceneIndex, enable, sceneName, triggers, actions);
    }

    @Override
    public void requestLocalSceneRename(final String deviceId, int localSceneIndex, String newName)
    {
        HelixRequest.requestLocalSceneRename(deviceId, localSceneIndex, newName);
    }

    @Override
    public void requestLocalScenes(final String deviceId, int startIndex, int length)
    {
        HelixRequest.requestLocalScenes(deviceId, startIndex, length);
    }

    @Override
    public void requestLocation(final String deviceId)
    {
        HelixRequest.requestLocation(deviceId);
    }

    @Override
    public void requestLocationUpdate(final String deviceId, double latitude, double longitude)
    {
        HelixRequest.requestLocationUpdate(deviceId, latitude, longitude);
    }

    @Override
    public void requestMinimumPinLength(final String deviceId)
    {
        HelixRequest.requestMinimumPinLength(deviceId);
    }

    @Override
    public void requestMobileDeviceRename(String deviceId, int deviceIndex, String newName)
    {
        HelixRequest.requestMobileDeviceRename(deviceId, deviceIndex, newName);
    }

    @Override
    public void requestMobileDeviceSettings(String deviceId, int startIndex, int length)
    {
        HelixRequest.requestMobileDeviceSettings(deviceId, startIndex, length);
    }

    @Override
    public void requestMobileDeviceVersions(String deviceId, int startIndex, int length)
    {
        HelixRequest.requestMobileDeviceVersions(deviceId, startIndex, length);
    }

    @Override
    public void requestModifySceneTriggerFlags(final String deviceId, int sceneIndex, int triggerIndex, boolean newFlags)
    {
        HelixRequest.requestModifySceneTriggerFlags(deviceId, sceneIndex, triggerIndex, newFlags);
    }

    @Override
    public void requestPanelAudioVolumes(final String deviceId)
    {
        HelixRequest.requestPanelAudioVolumes(deviceId);
    }

    @Override
    public void requestPanelDefinition(final String deviceId)
    {
        HelixRequest.requestPanelDefinition(deviceId);
    }

    @Override
    public void requestPanelLedBrightness(final String deviceId)
    {
        HelixRequest.requestPanelLedBrightness(deviceId);
    }

    @Override
    public void requestPanelName(final String deviceId)
    {
        HelixRequest.requestPanelName(deviceId);
    }

    @Override
    public void requestPanelStatus(final String deviceId)
    {
        HelixRequest.requestPanelStatus(deviceId);
    }

    @Override
    public void requestPartitionStatus(final String deviceId, int entityIndex)
    {
        HelixRequest.requestPartitionStatus(deviceId, entityIndex, entityIndex);
    }

    @Override
    public void requestPrimaryWifiCredentials(final String deviceId)
    {
        HelixRequest.requestPrimaryWifiCredentials(deviceId);
    }

    @Override
    public void requestSecondaryWifiCredentials(final String deviceId)
    {
        HelixRequest.requestSecondaryWifiCredentials(deviceId);
    }

    @Override
    public void requestSensorReset(String deviceId, int userNumber, JSONArray partitionsMask)
    {
        HelixRequest.requestSensorReset(deviceId, userNumber, partitionsMask);
    }

    @Override
    public void requestSetArmingLevel(final String deviceId, ArmingLevel desiredArmingLevel, boolean doSilent, boolean doNoEntryDelay, int number)
    {
        HelixRequest.requestSetArmingLevel(deviceId, desiredArmingLevel, doSilent, doNoEntryDelay, number);
    }

    @Override
    public void requestSetEntryDelay(final String deviceId, int entryDelaySeconds)
    {
        HelixRequest.requestSetEntryDelay(deviceId, entryDelaySeconds);
    }

    @Override
    public void requestSetExitDelay(final String deviceId, int exitDelaySeconds)
    {
        HelixRequest.requestSetExitDelay(deviceId, exitDelaySeconds);
    }

    @Override
    public void requestSetGlobalChime(final String deviceId, boolean desiredFlag)
    {
        HelixRequest.requestSetGlobalChime(deviceId, desiredFlag);
    }

    @Override
    public void requestSetPanelAudioVolumes(final String deviceId, JSONObject audioVolumes)
    {
        HelixRequest.requestSetPanelAudioVolumes(deviceId, audioVolumes);
    }

    @Override
    public void requestSetPanelLedBrightness(final String deviceId, int panelLedBrightness)
    {
        HelixRequest.requestSetPanelLedBrightness(deviceId, panelLedBrightness);
    }

    @Override
    public void requestSetPanelName(final String deviceId, String newName)
    {
        HelixRequest.requestSetPanelName(deviceId, newName);
    }

    /**
     * Helper that builds a partition mask array for a single partition.
     * @param deviceId The device id
     * @param desiredArmingLevel The desired arming level index.
     * @param armSilently Set to true for "arm"
     * @param noDelay Set to true for "arm"
     * @param silentProtest Set to true for silent fail
     * @param forceIt Set to true for "arm"
     * @param userNumber user index
     * @param partitionIndex partition index to be armed.
     */
    public void requestSetPartitionArmingLevel(
            final String deviceId,
            ArmingLevel desiredArmingLevel,
            boolean armSilently,
            boolean noDelay,
            boolean silentProtest,
            boolean forceIt,
            int userNumber,
            int partitionIndex)
    {
        JSONArray partitions = new JSONArray();
        // The mask always has eight entries, with true only at partitionIndex. For example,
        // partitionIndex 2 gives [false,false,true,false,false,false,false,false], and an index
        // outside 0 to 7 gives all false.
        partitions.put(partitionIndex == 0);
        partitions.put(partitionIndex == 1);
        partitions.put(partitionIndex == 2);
        partitions.put(partitionIndex == 3);
        partitions.put(partitionIndex == 4);
        partitions.put(partitionIndex == 5);
        partitions.put(partitionIndex == 6);
        partitions.put(partitionIndex == 7);

        // partitions is a JSONArray, so this call resolves to the JSONArray overload below and not
        // back to this int version.
        requestSetPartitionArmingLevel(deviceId, desiredArmingLevel, armSilently, noDelay, silentProtest, forceIt, userNumber, partitions);
    }

    /**
     * Request arming level change.
     *
     * @param deviceId The device
     * @param desiredArmingLevel The desired arming level index.
     * @param armSilently Set to true for "arm"
     * @param noDelay Set to true for "arm"
     * @param silentProtest Set to true for silent fail
     * @param forceIt Set to true for "arm"
     * @param userNumber user index
     * @param partitionsMask Array of which partitions to be armed.
     */
    @Override
    public void requestSetPartitionArmingLevel(
            final String deviceId,
            ArmingLevel desiredArmingLevel,
            boolean armSilently,
            boolean noDelay,
            boolean silentProtest,
            boolean forceIt,
            int userNumber,
            JSONArray partitionsMask)
    {
        HelixRequest.requestSetPartitionArmingLevel(deviceId, desiredArmingLevel, armSilently, noDelay, silentProtest, forceIt, userNumber, partitionsMask);
    }

    /**
     * Helper that builds a partition mask array for a single partition.
     * @param deviceId The device id
     * @param desiredArmingLevel The desired arming level index.
     * @param armSilently Set to true for "arm"
     * @param noDelay Set to true for "arm"
     * @param silentProtest Set to true for silent fail
     * @param forceIt Set to true for "arm"
     * @param pinNumber pin number
     * @param partitionIndex partition index to be armed.
     */
    public void requestSetPartitionArmingLevelWithPin(
            final String deviceId,
            ArmingLevel desiredArmingLevel,
            boolean armSilently,
            boolean noDelay,
            boolean silentProtest,
            boolean forceIt,
            String pinNumber,
            int partitionIndex)
    {
        JSONArray partitions = new JSONArray();
        // This builds the same eight-slot mask as the userNumber variant; partitionIndex 0, for
        // example, sets true only in the first slot.
        partitions.put(partitionIndex == 0);
        partitions.put(partitionIndex == 1);
        partitions.put(partitionIndex == 2);
        partitions.put(partitionIndex == 3);
        partitions.put(partitionIndex == 4);
        partitions.put(partitionIndex == 5);
        partitions.put(partitionIndex == 6);
        partitions.put(partitionIndex == 7);

        // The PIN string is passed on unchanged, together with the mask, to the JSONArray overload
        // below.
        requestSetPartitionArmingLevelWithPin(deviceId, desiredArmingLevel, armSilently, noDelay, silentProtest, forceIt, pinNumber, partitions);
    }

    /**
     * Request arming level change.
     *
     * @param deviceId The device
     * @param desiredArmingLevel The desired arming level index.
     * @param armSilently Set to true for "arm"
     * @param noDelay Set to true for "arm"
     * @param silentProtest Set to true for silent fail
     * @param forceIt Set to true for "arm"
     * @param pinNumber pin number
     * @param jsonArray Array of which partitions to be armed.
     */
    @Override
    public void requestSetPartitionArmingLevelWithPin(
            final String deviceId,
            ArmingLevel desiredArmingLevel,
            boolean armSilently,
            boolean noDelay,
            boolean silentProtest,
            boolean forceIt,
            String pinNumber,
            JSONArray jsonArray)
    {
        HelixRequest.requestSetPartitionArmingLevelWithPin(deviceId, desiredArmingLevel, armSilently, noDelay, silentProtest, forceIt, pinNumber, jsonArray);
    }

    @Override
    public void requestSetPartitionChimeMode(final String deviceId, int partitionNumber, boolean desiredMode, int userNumber)
    {
        HelixRequest.requestSetPartitionChimeMode(deviceId, partitionNumber, desiredMode, userNumber);
    }

    @Override
    public void requestSetPartitionName(final String deviceId, int partitionIndex, String name)
    {
        HelixRequest.requestSetPartitionName(deviceId, partitionIndex, name);
    }

    @Override
    public void requestSetPartitionUserConfiguration(final String deviceId, int userIndex, int partitionIndex, JSONObject currentConfig)
    {
        HelixRequest.requestSetPartitionUserConfiguration(deviceId, userIndex, partitionIndex, currentConfig);
    }

    @Override
    public void requestSetupMode(final String deviceId, boolean setUpModeOn)
    {
        HelixRequest.requestSetupMode(deviceId, setUpModeOn);
    }

    @Override
    public void requestSetUserConfigurationGlobal(String deviceId, int userNumber, String userName, JSONArray partitionsMask, int duressUser, String pinCode)
    {
        HelixRequest.requestSetUserConfigurationGlobal(deviceId, userNumber, userName, partitionsMask, duressUser, pinCode);
    }

    @Override
    public void requestSilenceEntryExitBeeps(final String deviceId)
    {
        HelixRequest.requestSilenceEntryExitBeeps(deviceId);
    }

    @Override
    public void requestSilencePartitionTroubleBeeps(final String deviceId, int userNumber, int partition)
    {
        HelixRequest.requestSilencePartitionTroubleBeeps(deviceId, userNumber, partition);
    }

    @Override
    public void requestSilenceTroubleBeeps(final String deviceId, int userNumber)
    {
        HelixRequest.requestSilenceTroubleBeeps(deviceId, userNumber);
    }

    @Override
    public void requestSoftReset(final String deviceId)
    {
        HelixRequest.requestSoftReset(deviceId);
    }

    @Override
    public void requestStatusVersion(final String deviceId)
    {
        HelixRequest.requestStatusVersion(deviceId);
    }

    @Override
    public void requestSystemStatus(final String deviceId)
    {
        HelixRequest.requestSystemStatus(deviceId);
    }

    @Override
    public void requestTimezoneOffset(final String deviceId)
    {
        HelixRequest.requestTimezoneOffset(deviceId);
    }

    @Override
    public void requestTimezoneOffsetUpdate(final String deviceId, int offset, boolean enable)
    {
        HelixRequest.requestTimezoneOffsetUpdate(deviceId, offset, enable);
    }

    @Override
    public void requestTouchpadRename(String deviceId, int deviceIndex, String newName)
    {
        HelixRequest.requestTouchpadRename(deviceId, deviceIndex, newName);
    }

    @Override
    public void requestVirtualKeypadInput(DeviceType deviceType, final String deviceId, VirtualKeyStroke... keys)
    {
        // Legacy device types send their key strokes through KeypadRequest as key presses, while
        // all other types go through the HelixRequest virtual keypad input.
        if (DeviceType.isLegacyDevice(deviceType))
        {
            KeypadRequest.requestSendKeyPress(deviceId, keys);
        }
        else
        {
            HelixRequest.requestVirtualKeypadInput(deviceId, keys);
        }
    }

    @Override
    public void requestVirtualKeypadOutput(final String deviceId)
    {
        HelixRequest.requestVirtualKeypadOutput(deviceId);
    }

    @Override
    public void requestVirtualKeypadOutputEnable(final String deviceId, boolean enable)
    {
        HelixRequest.requestVirtualKeypadOutputEnable(deviceId, enable);
    }

    @Override
    public void requestZoneBypass(final String deviceId, int zoneIndex, boolean desiredFlag, int userNumber)
    {
        HelixRequest.requestZoneBypass(deviceId, zoneIndex, desiredFlag, userNumber);
    }

    /**
     * Bypass or restore the bypass for the given zone.
     *
     * @param deviceId The device.
     * @param zoneIndex The zone index.
     * @param desiredFlag True to set new zone bypass flag, else false.
     * @param pin The user pin.
     */
    @Override
    public void requestZoneBypassNew(final String deviceId, int zoneIndex, boolean desiredFlag, String pin)
    {
        HelixRequest.requestZoneBypassNew(deviceId, zoneIndex, desiredFlag, pin);
    }

    /**
     * Bypass or restore the bypass for the given zone.
     *
     * @param deviceId The device.
     * @param zoneIndex The zone index.
     * @param desiredFlag True to set new zone bypass flag, else false.
     * @param userNumber The user number.
     */
    @Override
    public void requestZoneBypassNew(final String deviceId, int zoneIndex, boolean desiredFlag, int userNumber)
    {
        HelixRequest.requestZoneBypassNew(deviceId, zoneIndex, desiredFlag, userNumber);
    }

    @Override
    public void requestMobileDeviceNames(final String deviceId, int startIndex, int length)
    {
        HelixRequest.requestMobileDeviceNames(deviceId, startIndex, length);
    }

    @Override
    public void requestZoneOptionsUpdate(final String deviceId, int zoneIndex, JSONObject updatedZoneOptions)
    {
        HelixRequest.requestZoneOptionsUpdate(deviceId, zoneIndex, updatedZoneOptions);
    }

    @Override
    public void requestZoneRename(final String deviceId, int zoneIndex, String newName)
    {
        HelixRequest.requestZoneRename(deviceId, zoneIndex, newName);
    }

    /// Make a Z-Wave request
    @Override
    public void requestZwaveAddDevice(final String deviceId)
    {
        HelixRequest.requestZwaveAddDevice(deviceId);
    }

    @Override
    public void requestZwaveBasicGetState(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveBasicGetState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveBatteryLevelState(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveBatteryLevelState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveBoardReset(final String deviceId, boolean doHard)
    {
        HelixRequest.requestZwaveBoardReset(deviceId, doHard);
    }

    @Override
    public void requestZwaveCancelOperation(final String deviceId)
    {
        HelixRequest.requestZwaveCancelOperation(deviceId);
    }

    @Override
    public void requestZwaveCheckLastOnlineStatus(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveCheckLastOnlineStatus(deviceId, nodeId);
    }

    @Override
    public void requestZwaveCheckOnlineStatus(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveCheckOnlineStatus(deviceId, nodeId);
    }

    @Override
    public void requestZwaveCommandClassVersion(final String deviceId, int nodeId, String commandClassName)
    {
        HelixRequest.requestZwaveCommandClassVersion(deviceId, nodeId, commandClassName);
    }

    @Override
    public void requestZwaveCommandClasses(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveCommandClasses(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDeviceNames(final String deviceId, int startIndex, int length)
    {
        HelixRequest.requestZwaveDeviceNames(deviceId, startIndex, length);
    }

    @Override
    public void requestZwaveDoorLockLog(final String deviceId, int nodeId, int record)
    {
        HelixRequest.requestZwaveDoorLockLog(deviceId, nodeId, record);
    }

    @Override
    public void requestZwaveDoorLockLogMaxCount(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveDoorLockLogMaxCount(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDoorLockMode(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveDoorLockMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDoorLockModeChange(final String deviceId, int nodeId, boolean doLock)
    {
        HelixRequest.requestZwaveDoorLockModeChange(deviceId, nodeId, doLock);
    }

    @Override
    public void requestZwaveDoorLockUserCode(final String deviceId, int nodeId, int userIndex)
    {
        HelixRequest.requestZwaveDoorLockUserCode(deviceId, nodeId, userIndex);
    }

    @Override
    public void requestZwaveDoorLockUserCodeAdd(final String deviceId, int nodeId, int userIndex, String pinCode)
    {
        HelixRequest.requestZwaveDoorLockUserCodeAdd(deviceId, nodeId, userIndex, pinCode);
    }

    @Override
    public void requestZwaveDoorLockUserCodeDelete(final String deviceId, int nodeId, int userIndex)
    {
        HelixRequest.requestZwaveDoorLockUserCodeDelete(deviceId, nodeId, userIndex);
    }

    @Override
    public void requestZwaveDoorLockUserCodeEdit(final String deviceId, int nodeId, int userIndex, String pinCode)
    {
        HelixRequest.requestZwaveDoorLockUserCodeEdit(deviceId, nodeId, userIndex, pinCode);
    }

    @Override
    public void requestZwaveDoorLockUserMaxCount(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveDoorLockUserMaxCount(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDsk(final String deviceId)
    {
        HelixRequest.requestZwaveDsk(deviceId);
    }

    @Override
    public void requestZwaveEventsSupported(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveEventsSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveGarageDoorState(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveGarageDoorState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveGarageDoorStateChange(final String deviceId, int nodeId, boolean openIt)
    {
        HelixRequest.requestZwaveGarageDoorStateChange(deviceId, nodeId, openIt);
    }

    @Override
    public void requestZwaveLearnNetworkClassic(final String deviceId)
    {
        HelixRequest.requestZwaveLearnNetworkClassic(deviceId);
    }

    @Override
    public void requestZwaveLearnNetworkExclude(final String deviceId)
    {
        HelixRequest.requestZwaveLearnNetworkExclude(deviceId);
    }

    @Override
    public void requestZwaveLearnNetworkInclude(final String deviceId)
    {
        HelixRequest.requestZwaveLearnNetworkInclude(deviceId);
    }

    @Override
    public void requestZwaveMultiChannelCommand(final String deviceId, int nodeId, int endPoint, String commandClass, JSONObject command)
    {
        HelixRequest.requestZwaveMultiChannelCommand(deviceId, nodeId, endPoint, commandClass, command);
    }

    @Override
    public void requestZwaveMultiChannelEndpointsCount(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveMultiChannelEndpointsCount(deviceId, nodeId);
    }

    @Override
    public void requestZwaveMultiChannelFindAllEndpoints(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveMultiChannelFindAllEndpoints(deviceId, nodeId);
    }

    @Override
    public void requestZwaveMultiChannelGetCapabilities(final String deviceId, int nodeId, int endPoint)
    {
        HelixRequest.requestZwaveMultiChannelGetCapabilities(deviceId, nodeId, endPoint);
    }

    @Override
    public void requestZwaveNodes(final String deviceId)
    {
        HelixRequest.requestZwaveNodes(deviceId);
    }

    @Override
    public void requestZwaveNotificationsSupported(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveNotificationsSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveOptimizeNetwork(final String deviceId)
    {
        HelixRequest.requestZwaveOptimizeNetwork(deviceId);
    }

    @Override
    public void requestZwaveOptimizeNode(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveOptimizeNode(deviceId, nodeId);
    }

    @Override
    public void requestZwavePowerLevel(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwavePowerLevel(deviceId, nodeId);
    }

    @Override
    public void requestZwaveRemoveDevice(final String deviceId)
    {
        HelixRequest.requestZwaveRemoveDevice(deviceId);
    }

    @Override
    public void requestZwaveRemoveFailedDevice(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveRemoveFailedDevice(deviceId, nodeId);
    }

    @Override
    public void requestZwaveRenameDevice(final String deviceId, int nodeId, String newName)
    {
        HelixRequest.requestZwaveRenameDevice(deviceId, nodeId, newName);
    }

    @Override
    public void requestZwaveReplaceFailedNode(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveReplaceFailedNode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSensorBinaryReading(final String deviceId, int nodeId)
    {
        // The two-argument form passes null for sensorType, so it builds the same request as the
        // three-argument form called with no type.
        requestZwaveSensorBinaryReading(deviceId, nodeId, null);
    }

    @Override
    public void requestZwaveSensorBinaryReading(final String deviceId, int nodeId, SensorType sensorType)
    {
        HelixRequest.requestZwaveSensorBinaryReading(deviceId, nodeId, sensorType);
    }

    @Override
    public void requestZwaveSensorBinarySupportedSensors(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveSensorBinarySupportedSensors(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(final String deviceId, int nodeId)
    {
        // These overloads chain: the two-argument form adds a null sensorType, the three-argument
        // form adds a null scale, and only the four-argument form calls HelixRequest.
        requestZwaveSensorMultilevelReading(deviceId, nodeId, null);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(final String deviceId, int nodeId, SensorType sensorType)
    {
        requestZwaveSensorMultilevelReading(deviceId, nodeId, sensorType, null);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(final String deviceId, int nodeId, SensorType sensorType, SensorScale scale)
    {
        HelixRequest.requestZwaveSensorMultilevelReading(deviceId, nodeId, sensorType, scale);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedScales(final String deviceId, int nodeId, SensorType sensorType)
    {
        HelixRequest.requestZwaveSensorMultilevelSupportedScales(deviceId, nodeId, sensorType);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedSensors(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveSensorMultilevelSupportedSensors(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryState(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveSwitchBinaryState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryStateChange(final String deviceId, int nodeId, boolean targetToTurnOn)
    {
        HelixRequest.requestZwaveSwitchBinaryStateChange(deviceId, nodeId, targetToTurnOn);
    }

    @Override
    public void requestZwaveSwitchColor(final String deviceId, int nodeId, ColorComponent colorComponent)
    {
        HelixRequest.requestZwaveSwitchColor(deviceId, nodeId, colorComponent);
    }

    @Override
    public void requestZwaveSwitchColorChange(final String deviceId, int nodeId, JSONObject colorComponents)
    {
        HelixRequest.requestZwaveSwitchColorChange(deviceId, nodeId, colorComponents);
    }

    @Override
    public void requestZwaveSwitchColorSupported(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveSwitchColorSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchMultilevelState(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveSwitchMultilevelState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchMultilevelStateChange(final String deviceId, int nodeId, int newLevel)
    {
        HelixRequest.requestZwaveSwitchMultilevelChange(deviceId, nodeId, newLevel);
    }

    @Override
    public void requestZwaveThermostatCurrentAirTemp(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveThermostatCurrentAirTemp(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanMode(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveThermostatFanMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanModeChange(final String deviceId, int nodeId, ThermostatFanMode fanMode)
    {
        HelixRequest.requestZwaveThermostatFanModeChange(deviceId, nodeId, fanMode);
    }

    @Override
    public void requestZwaveThermostatFanModeSupported(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveThermostatFanModeSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanState(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveThermostatFanState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatMode(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveThermostatMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatModeChange(final String deviceId, int nodeId, ThermostatMode mode)
    {
        HelixRequest.requestZwaveThermostatModeChange(deviceId, nodeId, mode);
    }

    @Override
    public void requestZwaveThermostatModeSupported(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveThermostatSupportedModes(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatOperatingState(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveThermostatOperatingMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatSetpoint(final String deviceId, int nodeId, ThermostatSetpointType setpointType)
    {
        HelixRequest.requestZwaveThermostatSetpoint(deviceId, nodeId, setpointType);
    }

    @Override
    public void requestZwaveThermostatSetpointChange(final String deviceId, int nodeId, ThermostatSetpointType setpointType,
            double setpointValue, TemperatureScale temperatureScale)
    {
        HelixRequest.requestZwaveThermostatSetpointChange(deviceId, nodeId, setpointType, setpointValue, temperatureScale);
    }

    @Override
    public void requestZwaveThermostatSetpointSupported(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveThermostatSetpointSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeOffset(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveTimeOffset(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeOffsetSync(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveTimeOffsetSync(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeParameters(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveTimeParameters(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeParametersSync(final String deviceId, int nodeId)
    {
        HelixRequest.requestZwaveTimeParametersSync(deviceId, nodeId);
    }

    /**
     * Send a message back down the channel.
     *
     * @param json The JSON block to deliver.
     *
     */
    public void send(JSONObject json)
    {
        // A null object is ignored before the demo check, so nothing is sent and no subscription
        // is tickled.
        if (json == null)
        {
            return;
        }

        // Never send if in demo mode.
        if (App.sDemoMode)
        {
            // Returning here also skips the tickle below, so demo-mode sends never touch
            // SubscriptionManager.
            return;
        }

        // Known device related messages get deviceIds that we reuse.
        final JSONObject sendObj = json.optJSONObject("send");
        // Only messages that wrap a send object tickle a subscription. The deviceId inside it
        // defaults to "" when absent and is still passed to tickle.
        if (sendObj != null)
        {
            // An active subscription is marked healthy.
            final String deviceId = sendObj.optString("deviceId");
            SubscriptionManager.getInstance().tickle(deviceId);
        }

        // The JSON text gets a carriage return and line feed appended, then goes through
        // send(String), which applies the connection check. For example, {"a":1} is written as
        // {"a":1} followed by \r\n.
        send(json + "\r\n");
    }

    /**
     * Send a message back down the channel.
     *
     * @param msg The text to send.
     */
    @Override
    public void send(final String msg)
    {
        // Must be connected.
        if (!isConnected())
        {
            // Messages sent while not connected are dropped without being queued, and nothing
            // reports the drop to the caller.
            return;
        }

        if (App.sDemoMode)
        {
            return;
        }

        // An empty string is never written, even when the socket is connected.
        if (TextUtils.isEmpty(msg))
        {
            return;
        }

        // Send the text as given, using a local copy of the socket.
        WebSocket webSocket = mWebSocket;
        // The field is read once into a local because this method is not synchronized.
        // disconnectSocket may null mWebSocket between the check and the call, and the local copy
        // keeps the null check and the write consistent.
        if (webSocket != null)
        {
            webSocket.sendText(msg);
        }
    }

    /**
     * Shutdown the socket.
     */
    public void shutdown()
    {
        // disconnectSocket already nulls mWebSocket when it does its work. The extra clearing
        // below matters only when disconnectSocket returned early because the state was neither
        // connected nor connecting.
        disconnectSocket();
        if (mWebSocket != null)
        {
            mWebSocket = null;
        }
    }

    /**
     * Subscribe to the status channel of a camera.
     * @param deviceId The device.
     */
    private void subscribeToCamera(final String deviceId)
    {
        // Set up subscription config.
        SubscriptionManager.getInstance().init(deviceId);
        // Cameras are subscribed to device.status only, unlike helix and keypad devices, which
        // also get their own device channels.
        AlulaRequest.requestSubscribeToChannel("device.status", deviceId);
    }

    /**
     * The socket has just finished connecting.  Subscribe to the topics we need given the
     * list of devices from the DB.
     *
     * Note: Can be called from ANY THREAD.
     * Note: The subscribing itself runs on the main executor.
     */
    public void subscribeToChannels()
    {
        // Must be connected to create subscriptions.
        if (!isConnected())
        {
            // Subscription requests need an open socket, so calls made before the connection opens
            // do nothing. The server's ready reply, handled in processTextMessage, calls this
            // method once the socket is connected.
            return;
        }

        // Already subscribing?
        if (mIsSubscribing.getAndSet(true))
        {
            // getAndSet makes the claim atomic. If two threads call at the same moment, only one
            // sees false and schedules the pass, and the other returns.
            return;
        }

        // The database query and the subscription requests run on App.sMainExecutor, so this
        // method returns before any subscription request has been sent.
        App.sMainExecutor.execute(() ->
        {
            // Load all devices that are not suspended.
            Cursor cursor = App.getInstance().getContentResolver().query(
                    DevicesTable.CONTENT_URI,
                    new String[]{"device_id", "program_id", "auto_cfg"},
                    "suspended = 0",
                    null,
                    "accessed DESC, name");
            // The query selects devices whose suspended column is 0, ordered by accessed
            // descending and then by name, so recently used devices are requested first. A null
            // cursor skips straight to clearing the flag.
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
                        if (TextUtils.isEmpty(deviceId))
                        {
                            // continue in a do-while loop jumps to the moveToNext condition, so a
                            // row with an empty id is skipped without ending the loop.
                            continue;
                        }

                        int programId = cursor.getInt(cursor.getColumnIndexOrThrow("program_id"));
                        int autoConfig = cursor.getInt(cursor.getColumnIndexOrThrow("auto_cfg"));
                        // The device type is derived from the stored program and auto-config
                        // values. Types that are neither in the helix family, nor legacy, nor
                        // cameras get no subscription at all.
                        DeviceType deviceType = DeviceType.determineDeviceType(programId, autoConfig);

                        if (DeviceType.isHelixFamily(deviceType))
                        {
                            subscribeToHelix(deviceId);
                        }
                        else if (DeviceType.isLegacyDevice(deviceType))
                        {
                            subscribeToKeypad(deviceId);
                        }
                        else if (DeviceType.isCamera(deviceType))
                        {
                            subscribeToCamera(deviceId);
                        }
                    } while (cursor.moveToNext());
                }

                // The cursor is closed only when it is non-null, after every row has been read.
                cursor.close();
            }

            // The process of subscribing is now over.
            mIsSubscribing.set(false);
        });
    }

    /**
     * Subscribe to events when a new Chat message occurs.
     * @param deviceId The device.
     */
    public void subscribeToChat(final String deviceId)
    {
        try
        {
            // This builds {"name":"device.chat.new","params":{"deviceId":id}} and sends it as the
            // event extra of an event-channel subscription. No device id argument is passed, so
            // processSubscription later reads the id from these params.
            JSONObject event = new JSONObject();
            event.put("name", "device.chat.new");
            JSONObject eventParams = new JSONObject();
            eventParams.put("deviceId", deviceId);
            event.put("params", eventParams);

            HashMap<String, JSONObject> extras = new HashMap<>();
            extras.put("event", event);

            AlulaRequest.requestSubscribeToChannel("event", null, extras);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Subscribe to a new device.
     *
     * @param deviceId The device to subscribe.
     */
    public void subscribeToDevice(final String deviceId)
    {
        if (TextUtils.isEmpty(deviceId))
        {
            return;
        }

        // Here the type comes from the id alone, unlike subscribeToChannels, which derives it from
        // the stored program and auto-config values.
        DeviceType deviceType = DeviceType.determineDeviceType(deviceId);
        if (DeviceType.isHelixFamily(deviceType))
        {
            subscribeToHelix(deviceId);
        }
        else if (DeviceType.isLegacyDevice(deviceType))
        {
            subscribeToKeypad(deviceId);
        }
        else if (DeviceType.isCamera(deviceType))
        {
            subscribeToCamera(deviceId);
        }
    }

    /**
     * Subscribe to Helix channels
     * @param deviceId The device.
     */
    public void subscribeToHelix(final String deviceId)
    {
        // Set up subscription config.
        SubscriptionManager.getInstance().init(deviceId);

        // Three requests are sent in order: device.status, an event subscription for
        // device.signal.new with the id in params, and device.helix. If building the event JSON
        // throws, only that request is skipped and the other two still go out.
        AlulaRequest.requestSubscribeToChannel("device.status", deviceId);

        // Subscribe to device signals.
        try
        {
            JSONObject event = new JSONObject();
            event.put("name", "device.signal.new");
            JSONObject eventParams = new JSONObject();
            eventParams.put("deviceId", deviceId);
            event.put("params", eventParams);

            HashMap<String, JSONObject> extras = new HashMap<>();
            extras.put("event", event);

            // The device id travels only inside the event params, because null is passed as the
            // device id argument.
            AlulaRequest.requestSubscribeToChannel("event", null, extras);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        // The reply to this request is the one that later triggers getCurrentHelixData and the
        // ACTION_SOCKET_SUBSCRIBED broadcast in processSubscription.
        AlulaRequest.requestSubscribeToChannel("device.helix", deviceId);
    }

    /**
     * Subscribe to channels relating to devices
     * @param deviceId The device.
     */
    private void subscribeToKeypad(final String deviceId)
    {
        // Set up subscription config.
        SubscriptionManager.getInstance().init(deviceId);

        // Legacy keypad devices get device.status and device.keypad subscriptions. The keypad
        // reply is announced through ACTION_SOCKET_SUBSCRIBED, while the status reply is not.
        AlulaRequest.requestSubscribeToChannel("device.status", deviceId);
        AlulaRequest.requestSubscribeToChannel("device.keypad", deviceId);
    }

    /**
     * Our simple socket listener that notifies us of stuff.
     */
    private class OurSocketAdapter extends WebSocketAdapter
    {
        @Override
        public void onConnectError(WebSocket webSocket, WebSocketException exception)
        {
            exception.printStackTrace();
            // At this point the state is still connecting, so disconnectSocket does not return
            // early: it resets the state to disconnected and clears the socket, which lets a later
            // connect try again. No retry is made from this callback.
            disconnectSocket();
        }

        @Override
        public void onConnected(WebSocket webSocket, Map<String, List<String>> headers)
        {
            // Subscriptions are not started when the socket opens; they wait for the server's
            // ready message, which arrives later through onTextMessage.
            setConnected();
        }

        @Override
        public void onDisconnected(
                WebSocket websocket,
                WebSocketFrame serverCloseFrame,
                WebSocketFrame clientCloseFrame,
                boolean closedByServer)
        {
            // The local ACTION_SOCKET_DISCONNECTED broadcast goes out before teardown on every
            // disconnect, whether the close came from the server or from disconnectSocket itself.
            LocalBroadcastManager.getInstance(App.getInstance())
                    .sendBroadcast(
                            new Intent("ACTION_SOCKET_DISCONNECTED"));

            // When the close was started by disconnectSocket, the state is already disconnected
            // and this call returns at its first check.
            disconnectSocket();

            // We need to stay connected.  So, a disconnect request from the server, simply means
            // we need to reconnect.
            if (closedByServer)
            {
                // Only a close started by the server leads to a reconnect attempt. connect still
                // applies its demo, foreground, connectivity and token checks, so the reconnect
                // may be skipped.
                connect();
            }
        }

        @Override
        public void onTextMessage(WebSocket webSocket, final String message)
        {
            // Text frames are handed to receive, which queues their processing on the main
            // executor and returns at once.
            receive(message);
        }
    }
}
