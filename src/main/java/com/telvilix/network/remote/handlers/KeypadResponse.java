/*
 * Turns keypad events into a partial update of one device row. Display lines map to lcd_top and
 * lcd_bottom, and the lights array maps to ten LED flags plus a derived arming level. Only the
 * keys present in the event's data are written. The update goes through the app's content resolver
 * to the devices URI with the device id appended, so other device rows are not addressed.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.DevicesTable;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeypadResponse
{
    /**
     * Writes keypad display text and LED states from an event to the device row for deviceId, and
     * the arming level the lights show as a level name. Events without deviceId or a "data" object
     * are dropped.
     */
    public static void processEvent(JSONObject event)
    {
        String deviceId = event.optString("deviceId");
        JSONObject data = event.optJSONObject("data");
        if (TextUtils.isEmpty(deviceId) || data == null)
        {
            return;
        }

        ContentValues values = new ContentValues();

        if (data.has("line1"))
        {
            values.put("lcd_top", data.optString("line1"));
        }

        if (data.has("line2"))
        {
            values.put("lcd_bottom", data.optString("line2"));
        }

        // Every LED flag is first set to false, so the list acts as the full set of lit lights and
        // a light missing from it is written as off rather than left at its old value. For
        // example, ["armed", "stay"] gives led_armed and led_stay true, the other eight false, and
        // arming level "stay"; ["armed"] gives "arm"; an empty list gives "disarm".
        if (data.has("lights"))
        {
            values.put("led_armed"          , false);
            values.put("led_bypass"         , false);
            values.put("led_cancel"         , false);
            values.put("led_chime"          , false);
            values.put("led_exit"           , false);
            values.put("led_fire"           , false);
            values.put("led_power"          , false);
            values.put("led_ready"          , false);
            values.put("led_stay"           , false);
            values.put("led_trouble"        , false);

            // If "lights" is present but is not an array, this is null, every flag stays false and
            // the arming level becomes "disarm".
            JSONArray lights = data.optJSONArray("lights");
            if (lights != null)
            {
                for (int i = 0; i < lights.length(); i++)
                {
                    String led = lights.optString(i);
                    // Empty entries and names that match none of the cases below are skipped, and
                    // a duplicate just sets the same flag again.
                    if (TextUtils.isEmpty(led))
                    {
                        continue;
                    }
                    else if (led.equals("armed"))
                    {
                        values.put("led_armed", true);
                    }
                    else if (led.equals("ready"))
                    {
                        values.put("led_ready", true);
                    }
                    else if (led.equals("chime"))
                    {
                        values.put("led_chime", true);
                    }
                    else if (led.equals("power"))
                    {
                        values.put("led_power", true);
                    }
                    else if (led.equals("stay"))
                    {
                        values.put("led_stay", true);
                    }
                    else if (led.equals("exit"))
                    {
                        values.put("led_exit", true);
                    }
                    else if (led.equals("bypass"))
                    {
                        values.put("led_bypass", true);
                    }
                    else if (led.equals("cancel"))
                    {
                        values.put("led_cancel", true);
                    }
                    else if (led.equals("fire"))
                    {
                        values.put("led_fire", true);
                    }
                    else if (led.equals("status"))
                    {
                        // The "status" light is stored in the led_trouble column.
                        values.put("led_trouble", true);
                    }
                }
            }
            // Armed with the stay light is "stay"; armed otherwise (away or night) is "arm".
            values.put("arming_level", values.getAsBoolean("led_armed") ? (values.getAsBoolean("led_stay") ? "stay" : "arm") : "disarm");
        }

        // The values are empty only when data held none of line1, line2 or lights, so no empty
        // update is sent.
        if (values.keySet().isEmpty())
        {
            return;
        }

        App.getInstance().getContentResolver().update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), values, null, null);
    }

    private KeypadResponse()
    {
        // NOOP
    }
}
