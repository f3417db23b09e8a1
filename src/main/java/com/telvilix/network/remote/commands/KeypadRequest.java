/*
 * Sends virtual key presses to a panel over the WebSocket. Each key's JSON string is added in the
 * given order, and the list is sent as
 * {"channel":"device.keypad","send":{"deviceId":…,"keys":[…]}}.
 */
package com.telvilix.network.remote.commands;

import com.telvilix.enums.VirtualKeyStroke;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key presses for legacy panels, sent on their device.keypad channel.
 */
public class KeypadRequest extends AlulaRequest {

    public static void requestSendKeyPress(String deviceId, VirtualKeyStroke... keys) {
        final JSONArray keyArray = new JSONArray();
        for (VirtualKeyStroke key : keys) {
            keyArray.put(key.getJsonString());
        }
        try {
            sendSocketRequestFinal("device.keypad", "send", new JSONObject().put("deviceId", deviceId).put("keys", keyArray));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
