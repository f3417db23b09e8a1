/*
 * Builds JSON command messages for a panel identified by its serial number and sends them on the
 * "device.helix" socket channel through the inherited sendSocketRequestFinal. Each public static
 * method fills a small JSONObject and passes it to one of four routes. The readMFD route reads a
 * named setting, often over an indexFirst..indexLast range. The writeMFD route writes a named
 * setting with a value or items array. The sendLocalZwave route carries a Z-Wave command with cmd
 * and usually nodeId, and a direct route sends one payload object under its own command name. Both
 * envelope builders add deviceId, cmdrsp, payload and requestId, register the envelope with
 * RequestManager, then send it with action "send"; no state is kept between calls.
 */
package com.telvilix.network.remote.commands;

import android.text.TextUtils;

import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ColorComponent;
import com.telvilix.enums.helix.DoorLockMode;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.network.remote.RequestManager;
import com.telvilix.users.AccountUser;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelixRequest extends AlulaRequest {

	private static final String TAG = HelixRequest.class.getSimpleName();

	/**
	 * Channel name handed to sendSocketRequestFinal by both envelope builders at the bottom of the
	 * class. It is package-private, so other classes in this package can read it too.
	 */
	static final String CHANNEL_DEVICE_HELIX = "device.helix";

	// Socket Command Responses
	static final String COMMAND_RESPONSE_SEND_LOCAL_ZWAVE = "sendLocalZwave";
	/**
	 * cmdrsp value used by sendReadMFDSocketRequestInArray; every settings read in this class goes
	 * out under it, with the setting selected by the name key inside the payload.
	 */
	private static final String COMMAND_RESPONSE_READ_MFD = "requestMfd";
	/**
	 * cmdrsp value used by sendWriteMFDSocketRequestInArray; every settings write goes out under
	 * it, and that helper also passes the API user id in the request id slot.
	 */
	private static final String COMMAND_RESPONSE_WRITE_MFD = "writeMfd";

	// JSON Tags
	private static final String JSON_TAG_NODE_ID = "nodeId";
	private static final String JSON_TAG_PAYLOAD = "payload";
	private static final String JSON_TAG_REQUEST_ID = "requestId";
	/**
	 * Key that carries the request type in every outer envelope, for example requestMfd, writeMfd,
	 * sendLocalZwave or a direct command name such as resetActions.
	 */
	private static final String JSON_TAG_COMMAND_RESPONSE = "cmdrsp";
	/**
	 * Key for the Z-Wave command name; it appears only inside sendLocalZwave payloads, never in
	 * the outer envelope, which uses cmdrsp instead.
	 */
	private static final String JSON_TAG_COMMAND = "cmd";
	static final String JSON_TAG_DATA = "data";
	/**
	 * Range bounds for indexed settings. Single-item writes set indexFirst and indexLast to the
	 * same index, and fixed eight-entry reads use 0 and 7.
	 */
	static final String JSON_TAG_INDEX_FIRST = "indexFirst";
	static final String JSON_TAG_INDEX_LAST = "indexLast";
	static final String JSON_TAG_ITEMS = "items";
	static final String JSON_TAG_SCENE_INDEX = "sceneIndex";
	static final String JSON_TAG_INDEX = "index";
	static final String JSON_TAG_NAME = "name";
	static final String JSON_TAG_VALUE = "value";

	//region Arming Level
	public static void requestForceArm(String serialNumber, ArmingLevel level, int userNumber) {
		// Writes the named setting forceArm through the writeMFD route. The value object holds the
		// level's byte code and the user number; unlike requestSetArmingLevel it carries no silent
		// or noEntryDelay flags. The helper wraps this payload in a one-element array before
		// sending.
		try {
			JSONObject payload = new JSONObject();
			JSONObject value = new JSONObject();
			value.put("armingLevelValue", level.getByteCode());
			value.put("userNumber", userNumber);

			payload.put("name", "forceArm");
			payload.put("value", value);

			sendWriteMFDSocketRequestInArray(serialNumber, payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestDisarmWithPin(String serialNumber, boolean silent, boolean noEntryDelay, String pin) {
		// Sends changeArmingLevelUsingCode as a direct command, not through writeMFD. It sends the
		// byte code of ArmingLevel.LEVEL_1 together with the PIN digits. The API user id is passed
		// as the requestID argument, so it becomes the envelope's requestId instead of a random
		// UUID. pin must be non-null, because the split runs before the try block and a
		// NullPointerException there reaches the caller.
		JSONObject payload = new JSONObject();
		JSONArray pinArray = new JSONArray();
		String[] numbers = pin.split("(?!^)"); // ie: 1234 -> 1,2,3,4
		// Each element is a one-character string, not a number. Characters past the tenth are
		// dropped, so a 12-digit PIN sends only its first 10 characters.
		for (int i = 0; i < 10 && i < numbers.length; i++) { // pin is 10 fields in length
			pinArray.put(numbers[i]);
		}
		try {
			payload.put("armingLevelValue", ArmingLevel.LEVEL_1.getByteCode());
			payload.put("armSilent", silent);
			payload.put("noEntryDelay", noEntryDelay);
			payload.put("pin", pinArray);

			// The flags and the PIN sit directly in the payload object here, whereas the writeMFD
			// arming requests nest their fields under a value object.
			sendSocketRequest("changeArmingLevelUsingCode", serialNumber, AccountUser.getSelf().getApiUserId(), payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSetArmingLevel(String serialNumber, ArmingLevel level, boolean silent, boolean noEntryDelay, int userNumber) {
		// Same writeMFD shape as requestForceArm, but under the name armingLevel and with the
		// silent and noEntryDelay flags added. All four fields are nested under payload.value, and
		// the outer object has only name and value.
		JSONObject payload = new JSONObject();
		JSONObject value = new JSONObject();
		try {
			value.put("armingLevelValue", level.getByteCode());
			value.put("userNumber", userNumber);
			value.put("armSilent", silent);
			value.put("noEntryDelay", noEntryDelay);

			payload.put("name", "armingLevel");
			payload.put("value", value);

			sendWriteMFDSocketRequestInArray(serialNumber, payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Platform Commands
	public static void requestHighestUsedIndices(String serialNumber) {
		// The parameterless reads that follow all share one shape: an object holding only a name
		// key, sent via readMFD inside a one-element payload array. Only the name string differs
		// between them, for example highestUsedIndexes here and statusVersion, panelStatus or
		// systemStatus below.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "highestUsedIndexes");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestStatusVersion(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "statusVersion");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPanelStatus(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "panelStatus");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSystemStatus(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "systemStatus");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPrimaryWifiCredentials(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			// Primary and secondary credentials are separate settings, wifiCreds1 and wifiCreds2,
			// read by two otherwise identical methods.
			request.put(JSON_TAG_NAME, "wifiCreds1");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSecondaryWifiCredentials(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "wifiCreds2");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestFirmwareVersion(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			// The method is named for the firmware version, but the setting it reads is named
			// gatewayVersions.
			request.put(JSON_TAG_NAME, "gatewayVersions");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestBusModuleConfiguration(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "busModuleConfiguration");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestExpansionSlot3Info(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "expansionSlot3ModuleInfo");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestVirtualKeypadOutput(final String serialNumber) {
		try {
			// A null payload makes sendSocketRequest leave the payload key out entirely. So this
			// sends a bare virtualKeypadOutput command, while requestVirtualKeypadOutputEnable
			// sends the same command name with an enable flag.
			sendSocketRequest("virtualKeypadOutput", serialNumber, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestVirtualKeypadOutputEnable(String serialNumber, boolean enable) {
		JSONObject data = new JSONObject();
		try {
			data.put("enable", enable);
			sendSocketRequest("virtualKeypadOutput", serialNumber, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestVirtualKeypadInput(final String serialNumber, VirtualKeyStroke... strokes) {
		// Strokes are converted with getJsonString in argument order. With no strokes the method
		// still sends virtualKeypadInput with enable true and an empty keypadKeyCodes array.
		JSONObject data = new JSONObject();
		JSONArray strokeArray = new JSONArray();
		try {
			for (VirtualKeyStroke stroke : strokes) {
				strokeArray.put(stroke.getJsonString());
			}

			data.put("enable", true);
			data.put("keypadKeyCodes", strokeArray);
			sendSocketRequest("virtualKeypadInput", serialNumber, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocation(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "locationCoordinates");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocationUpdate(String serialNumber, double lat, double lon) {
		JSONObject request = new JSONObject();
		JSONObject value = new JSONObject();
		// Rounds each coordinate to six decimal places by formatting and parsing it back, so
		// 37.12345678 is written as 37.123457. The same name, locationCoordinates, is used by
		// requestLocation for the read.
		String latitudeString = String.format(Locale.getDefault(), "%.6f", lat);
		String longitudeString = String.format(Locale.getDefault(), "%.6f", lon);

		try {
			value.put("latitude", Double.parseDouble(latitudeString));
			value.put("longitude", Double.parseDouble(longitudeString));

			// A write reuses the read's setting name and adds a value object with latitude and
			// longitude.
			request.put(JSON_TAG_NAME, "locationCoordinates");
			request.put(JSON_TAG_VALUE, value);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPanelName(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "panelName");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSetPanelName(String serialNumber, String name) {
		// Read and write of the panel name share the setting name panelName; only the write adds a
		// value. A null name leaves the value key out, because JSONObject.put with a null value
		// removes the key.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "panelName");
			request.put(JSON_TAG_VALUE, name);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSoftReset(String serialNumber) {
		// Uses the direct resetActions command with control softwareReset. requestTouchpadReset
		// sends the same command name with a different control value and a touchpad index.
		JSONObject request = new JSONObject();
		try {
			request.put("control", "softwareReset");
			sendSocketRequest("resetActions", serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestGatewayId(String serialnumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "gatewayId");
			sendReadMFDSocketRequestInArray(serialnumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads minimumPinSize. The PIN builders in this class do not consult it; they only cap PINs
	 * at 10 characters.
	 */
	public static void requestMinimumPinLength(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "minimumPinSize");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPanelDefinition(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "panelDefinition");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read and write of the timezone both use the setting name timeOptions.
	 */
	public static void requestTimezoneOffset(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "timeOptions");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestTimezoneOffsetUpdate(String serialNumber, int timeZoneOffsetFromGMT, boolean daylightSavingsActive) {
		JSONObject request = new JSONObject();
		// The offset is sent exactly as given, with no unit conversion. The daylight flag becomes
		// 1 or 0 rather than a JSON boolean.
		JSONObject value = new JSONObject();
		try {
			value.put("timeZoneOffsetFromGmt", timeZoneOffsetFromGMT);
			value.put("daylightSavingEna", daylightSavingsActive ? 1 : 0);

			request.put(JSON_TAG_NAME, "timeOptions");
			request.put(JSON_TAG_VALUE, value);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestEntryDelay(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "entryDelay");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The seconds value is written unchanged as the value of entryDelay; requestSetExitDelay below
	 * has the same shape under exitDelay.
	 */
	public static void requestSetEntryDelay(String serialNumber, int speedInSeconds) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "entryDelay");
			request.put(JSON_TAG_VALUE, speedInSeconds);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestExitDelay(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "exitDelay");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSetExitDelay(String serialNumber, int speedInSeconds) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "exitDelay");
			request.put(JSON_TAG_VALUE, speedInSeconds);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSetGlobalChime(String serialNumber, boolean chimeEnabled) {
		JSONObject request = new JSONObject();
		try {
			// The chime flag is written as 1 or 0, like the daylight flag in
			// requestTimezoneOffsetUpdate, rather than as a JSON boolean.
			request.put(JSON_TAG_NAME, "chimeToggle");
			request.put(JSON_TAG_VALUE, chimeEnabled ? 1 : 0);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSetupMode(String serialNumber, boolean on) {
		// Direct setEnrollMode command. The mode is always panelSetupMode, and the boolean becomes
		// the string on or off.
		JSONObject request = new JSONObject();
		try {
			request.put("enrollMode", "panelSetupMode");
			request.put("setupModeState", on ? "on" : "off");

			sendSocketRequest("setEnrollMode", serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPanelAudioVolumes(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "panelAudioVolumes");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSetPanelAudioVolumes(String serialNumber, JSONObject volumes) {
		// The caller's volumes object is embedded as the value unchanged; this method neither
		// checks nor fills its keys.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "panelAudioVolumes");
			request.put(JSON_TAG_VALUE, volumes);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPanelLedBrightness(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "panelLedBrightness");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Brightness is written as given, with no range check here.
	 */
	public static void requestSetPanelLedBrightness(String serialNumber, int brightness) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "panelLedBrightness");
			request.put(JSON_TAG_VALUE, brightness);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSetPartitionChimeMode(String serialNumber, int partition, boolean chimeMode, int userNumber) {
		// Builds an eight-entry partition mask with only the chosen partition set; for partition 2
		// this is [false,false,true,false,false,false,false,false]. partition must be 0 to 7. Any
		// other value throws ArrayIndexOutOfBoundsException before the try, and that exception
		// reaches the caller.
		JSONObject request = new JSONObject();
		boolean[] partitions = new boolean[8];
		partitions[partition] = true;
		try {
			// The JSONArray(Object) constructor copies the primitive boolean array element by
			// element into a JSON array of booleans.
			JSONArray array = new JSONArray(partitions);
			request.put("mode", chimeMode ? "on" : "off");
			request.put("partitions", array);
			request.put("userNumber", userNumber);
			sendSocketRequest("chimeControl", serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSensorReset(String serialNumber, int userNumber, JSONArray partitions) {
		try {
			// The partitions array is passed through exactly as the caller built it. Unlike the
			// chime and trouble-beep methods, no eight-entry mask is built here.
			JSONObject data = new JSONObject();
			data.put("userNumber", userNumber);
			data.put("partitions", partitions);

			sendSocketRequest("sensorReset", serialNumber, data);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static void requestPartitionName(String serialNumber, int start, int end) {
		// Reads partition names over an index range; the two literal keys match
		// JSON_TAG_INDEX_FIRST and JSON_TAG_INDEX_LAST.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionName");
			request.put("indexFirst", start);
			request.put("indexLast", end);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSetPartitionName(String serialNumber, int index, String name) {
		// Single-item write shape used for renames throughout the class: an items array holding
		// one {index, value} object, with indexFirst and indexLast both set to that index. Here
		// any Exception is caught, not only JSONException.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			item.put(JSON_TAG_INDEX, index);
			item.put(JSON_TAG_VALUE, name);

			items.put(item);

			request.put(JSON_TAG_ITEMS, items);
			request.put(JSON_TAG_INDEX_FIRST, index);
			request.put(JSON_TAG_INDEX_LAST, index);
			request.put(JSON_TAG_NAME, "partitionName");
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void requestInitiateCommTest(String serialNumber, int partitionIndex, int eventCode) {
		// Each optional field is sent only when valid. A negative eventCode omits
		// contactIdEventCode, and a partition outside 0 to 7 omits partition. For example, (-1,
		// -1) sends initiateCommTest with an empty payload object.
		JSONObject request = new JSONObject();
		try {
			if (eventCode >= 0) {
				request.put("contactIdEventCode", eventCode);
			}
			if (partitionIndex >= 0 && partitionIndex <= 7) {
				request.put("partition", partitionIndex);
			}
			sendSocketRequest("initiateCommTest", serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region UserManager
	public static void requestModifySceneTriggerFlags(String serialNumber, int sceneIndex, int triggerIndex, boolean ignoreTriggers) {
		// Writes modifySceneTriggerFlags. conditional is always false, and ignoreConditions takes
		// the ignoreTriggers argument.
		JSONObject request = new JSONObject();
		JSONObject value = new JSONObject();
		try {
			value.put("sceneIndex", sceneIndex);
			value.put("triggerIndex", triggerIndex);
			value.put("conditional", false);
			value.put("ignoreConditions", ignoreTriggers);
			request.put("name", "modifySceneTriggerFlags");
			request.put(JSON_TAG_VALUE, value);

			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestUserPartitionAssignment(String serialNumber, int firstIndex, int lastIndex) {
		// User-range reads from here on share one shape: a name plus indexFirst and indexLast,
		// sent via readMFD.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "userPartitionAssignment");
			request.put(JSON_TAG_INDEX_FIRST, firstIndex);
			request.put(JSON_TAG_INDEX_LAST, lastIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestUserDisplayName(String serialNumber, int firstIndex, int lastIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "userDisplayName");
			request.put(JSON_TAG_INDEX_FIRST, firstIndex);
			request.put(JSON_TAG_INDEX_LAST, lastIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestUserPin(String serialNumber, int firstIndex, int lastIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "userPin");
			request.put(JSON_TAG_INDEX_FIRST, firstIndex);
			request.put(JSON_TAG_INDEX_LAST, lastIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestKeyfobIds(String serialNumber, int firstIndex, int lastIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "fobId");
			request.put(JSON_TAG_INDEX_FIRST, firstIndex);
			request.put(JSON_TAG_INDEX_LAST, lastIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestKeyfobPartitionAssignment(String serialNumber, int firstIndex, int lastIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "fobPartitionAssignment");
			request.put(JSON_TAG_INDEX_FIRST, firstIndex);
			request.put(JSON_TAG_INDEX_LAST, lastIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestKeyfobStatuses(String serialNumber, int firstIndex, int lastIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "keyfobStatus");
			request.put(JSON_TAG_INDEX_FIRST, firstIndex);
			request.put(JSON_TAG_INDEX_LAST, lastIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestUserConfigurationGlobal(String serialNumber, int firstIndex, int lastIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "userConfigurationGlobal");
			request.put(JSON_TAG_INDEX_FIRST, firstIndex);
			request.put(JSON_TAG_INDEX_LAST, lastIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestDuressPIN(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "duressPin");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestArmingLevelNames(String serialNumber) {
		// Asks for the fixed range 0 to 7, one entry per arming level, instead of taking a range
		// from the caller.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "armingLevelName");
			request.put(JSON_TAG_INDEX_FIRST, 0);
			request.put(JSON_TAG_INDEX_LAST, 7);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZoneBypass(String serialNumber, int zoneIndex, boolean enableBypass, int userIndex) {
		// Writes through writeMFD. The setting name is chosen by the flag, either zoneBypass or
		// zoneUnbypass, and the single item's value carries the user number.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		JSONObject value = new JSONObject();

		try {
			value.put("userNumber", userIndex);
			item.put(JSON_TAG_INDEX, zoneIndex);
			item.put(JSON_TAG_VALUE, value);
			items.put(item);

			request.put(JSON_TAG_NAME, enableBypass ? "zoneBypass" : "zoneUnbypass");
			request.put(JSON_TAG_INDEX_FIRST, zoneIndex);
			request.put(JSON_TAG_INDEX_LAST, zoneIndex);
			request.put(JSON_TAG_ITEMS, items);

			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZoneBypassNew(String serialNumber, int zoneIndex, boolean enableBypass, int userIndex) {
		// Direct zoneBypass command authorised by user number, with the zone wrapped in a
		// one-element zones array. The String overload below authorises by PIN instead. An int
		// last argument selects this version, and a String selects the PIN version.
		JSONObject request = new JSONObject();
		JSONArray zones = new JSONArray();

		try {
			request.put("bypassType", enableBypass ? "bypass" : "unbypass");
			zones.put(zoneIndex);
			request.put("zones", zones);
			request.put("authType", "user");
			request.put("userNumber", userIndex);

			// The API user id is passed as requestID, so it becomes the envelope's requestId.
			sendSocketRequest("zoneBypass", serialNumber, AccountUser.getSelf().getApiUserId(), request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZoneBypassNew(String serialNumber, int zoneIndex, boolean enableBypass, String PIN) {
		JSONObject request = new JSONObject();
		JSONArray zones = new JSONArray();
		JSONArray pinArray = new JSONArray();
		// PIN must be non-null; the split runs before the try. The digits are sent as strings,
		// capped at 10, with authType pin in place of userNumber.
		String[] numbers = PIN.split("(?!^)"); // ie: 1234 -> 1,2,3,4

		for (int i = 0; i < 10 && i < numbers.length; i++) { // pin is 10 fields in length
			pinArray.put(numbers[i]);
		}

		try {
			request.put("bypassType", enableBypass ? "bypass" : "unbypass");
			zones.put(zoneIndex);
			request.put("zones", zones);
			request.put("authType", "pin");
			request.put("pin", pinArray);

			sendSocketRequest("zoneBypass", serialNumber, AccountUser.getSelf().getApiUserId(), request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSilenceTroubleBeeps(String serialNumber, int userIndex) {
		// The index goes under the key userIndex. requestSilencePartitionTroubleBeeps sends the
		// direct silenceTroubleBeeps command with userNumber and a partition mask instead.
		JSONObject request = new JSONObject();
		JSONObject value = new JSONObject();

		try {
			value.put("userIndex", userIndex);
			request.put(JSON_TAG_NAME, "silenceTroubleBeeps");
			request.put(JSON_TAG_VALUE, value);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPartitionUserConfiguration(String serialNumber, int startUserIndex, int endUserIndex, int startPartitionIndex, int endPartitionIndex) {
		// Reads a two-dimensional range: indexFirst and indexLast bound the users, and indexFirst2
		// and indexLast2 bound the partitions.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionUserConfiguration");
			request.put(JSON_TAG_INDEX_FIRST, startUserIndex);
			request.put(JSON_TAG_INDEX_LAST, endUserIndex);
			request.put("indexFirst2", startPartitionIndex);
			request.put("indexLast2", endPartitionIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSetUserConfigurationGlobal(String serialNumber, int userIndex, String displayName, JSONArray partitionArray, int userFobNumber, String pin) {
		JSONObject request = new JSONObject();
		JSONArray value = new JSONArray();
		JSONObject valueItem = new JSONObject();
		JSONObject item = new JSONObject();
		JSONArray pinArray = new JSONArray();
		String[] numbers;

		// A null or empty display name is normalised to an empty string, so the displayName key is
		// always present in the written value.
		if (TextUtils.isEmpty(displayName)) {
			displayName = "";
		}

		// A null partition list becomes eight false entries through the padding loop below.
		if (partitionArray == null) {
			partitionArray = new JSONArray();
		}

		// Pads the caller's own JSONArray in place up to eight entries, so a caller's [true,false]
		// becomes [true,false] followed by six false values. An array already holding eight or
		// more entries is sent unchanged.
		while (partitionArray.length() < 8) {
			partitionArray.put(false);
		}

		// The PIN is split only when it is non-empty; a null or empty PIN skips straight to the
		// padding.
		if (!TextUtils.isEmpty(pin)) {
			numbers = pin.split("(?!^)"); // ie: 1234 -> 1,2,3,4

			for (int i = 0; i < 10 && i < numbers.length; i++) { // pin is 10 fields in length
				pinArray.put(numbers[i]);
			}
		}
		// Pads with null up to exactly 10 slots. For example "1234" becomes ["1","2","3","4"]
		// followed by six nulls, and a null PIN sends ten nulls.
		while (pinArray.length() < 10) {
			pinArray.put(null);
		}

		try {
			valueItem.put("displayName", displayName);
			valueItem.put("partitions", partitionArray);
			valueItem.put("userFobNumber", userFobNumber + 1); // protocol sends index + 1
			valueItem.put("userPin", pinArray);

			item.put(JSON_TAG_INDEX, userIndex);
			item.put(JSON_TAG_VALUE, valueItem);
			// The single item holds userIndex and the full configuration; indexFirst and indexLast
			// both equal userIndex, following the single-item write pattern.
			value.put(item);

			request.put(JSON_TAG_NAME, "userConfigurationGlobal");
			request.put(JSON_TAG_INDEX_FIRST, userIndex);
			request.put(JSON_TAG_INDEX_LAST, userIndex);
			request.put(JSON_TAG_ITEMS, value);

			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void requestSetPartitionUserConfiguration(String serialNumber, int userIndex, int partitionIndex, JSONObject configs) {
		// Builds a nested write. The outer items array holds one {index: user, items: [...]}, and
		// the inner items array holds one {index: partition, value: flags}. Both index ranges
		// collapse to the single user and partition.
		JSONObject request = new JSONObject();
		JSONArray value = new JSONArray();
		JSONObject item = new JSONObject();
		JSONArray value2 = new JSONArray();
		JSONObject item2 = new JSONObject();
		// The 25 permission keys that are always written. A key missing from configs is written as
		// false, and keys in configs outside this list are ignored.
		String[] configKeys = {"allOff", "away", "bypassZones", "confirmAlarms", "controlChimeMode", "controlOutputs",
				"disarm", "level1", "level2", "level3", "level4", "level5", "level6",
				"level7", "level8", "manageScenes", "manageUsers", "manageZwaveDevices",
				"masterUser", "night", "silenceTroubleBeeps", "stay", "systemTest", "viewHistory",
				"zoneSensorReset"};

		// A null configs object sends every permission as false.
		if (configs == null) {
			configs = new JSONObject();
		}

		try {

			JSONObject value3 = new JSONObject();
			for (String attribute : configKeys) {
				value3.put(attribute, configs.optBoolean(attribute, false));
			}

			item2.put(JSON_TAG_INDEX, partitionIndex);
			item2.put(JSON_TAG_VALUE, value3);
			value2.put(item2);

			item.put(JSON_TAG_INDEX, userIndex);
			item.put(JSON_TAG_ITEMS, value2);
			value.put(item);

			request.put(JSON_TAG_NAME, "partitionUserConfiguration");
			request.put(JSON_TAG_INDEX_FIRST, userIndex);
			request.put(JSON_TAG_INDEX_LAST, userIndex);
			request.put("indexFirst2", partitionIndex);
			request.put("indexLast2", partitionIndex);
			request.put(JSON_TAG_ITEMS, value);

			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void requestSetPartitionArmingLevel(String serialNumber, ArmingLevel level, boolean silent, boolean noEntryDelay,
													  boolean silentProtest, boolean forceArm, int userNumber, JSONArray partitionsArray) {
		// Direct partitionArmingLevelChange with authType user. The level is sent as its JSON
		// string, not the byte code the writeMFD arming methods use. partitionsArray is passed
		// through unchanged, and a null array leaves the key out.
		JSONObject request = new JSONObject();
		try {
			request.put("authType", "user");
			request.put("armingLevel", level.getJsonString());
			request.put("userNumber", userNumber);
			request.put("armSilent", silent);
			request.put("noEntryDelay", noEntryDelay);
			request.put("silentProtest", silentProtest);
			request.put("forceArm", forceArm);
			request.put("partitions", partitionsArray);
			sendSocketRequest("partitionArmingLevelChange", serialNumber, AccountUser.getSelf().getApiUserId(), request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void requestSetPartitionArmingLevelWithPin(String serialNumber, ArmingLevel level, boolean silent,
															 boolean noEntryDelay, boolean silentProtest, boolean forceArm, String PIN, JSONArray partitionsArray) {
		// PIN variant of the method above: authType pin and a PIN array replace userNumber. PIN
		// must be non-null, because the split runs outside the try.
		JSONObject request = new JSONObject();
		JSONArray pinArray = new JSONArray();
		String[] numbers = PIN.split("(?!^)"); // ie: 1234 -> 1,2,3,4

		for (int i = 0; i < 10 && i < numbers.length; i++) { // pin is 10 fields in length
			pinArray.put(numbers[i]);
		}

		try {
			request.put("authType", "pin");
			request.put("armingLevel", level.getJsonString());
			request.put("pin", pinArray);
			request.put("armSilent", silent);
			request.put("noEntryDelay", noEntryDelay);
			request.put("silentProtest", silentProtest);
			request.put("forceArm", forceArm);
			request.put("partitions", partitionsArray);
			sendSocketRequest("partitionArmingLevelChange", serialNumber, AccountUser.getSelf().getApiUserId(), request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void requestSilencePartitionTroubleBeeps(String serialNumber, int userNumber, int partitionIndex) {
		// Builds the same eight-entry mask as requestSetPartitionChimeMode, so partitionIndex must
		// be 0 to 7; otherwise ArrayIndexOutOfBoundsException reaches the caller.
		JSONObject request = new JSONObject();
		boolean[] partitions = new boolean[8];
		partitions[partitionIndex] = true;
		try {
			request.put("userNumber", userNumber);
			request.put("partitions", new JSONArray(partitions));
			sendSocketRequest("silenceTroubleBeeps", serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSilenceEntryExitBeeps(String serialNumber) {
		// Sends a keypadKeystroke value holding the single key code silentArm. It goes out through
		// the readMFD helper, so its cmdrsp is requestMfd.
		JSONObject request = new JSONObject();
		JSONObject value = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			array.put("silentArm");
			value.put("keypadKeyCodes", array);

			request.put(JSON_TAG_NAME, "keypadKeystroke");
			request.put(JSON_TAG_VALUE, value);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Global Commands
	public static void requestPartitionStatus(String serialNumber, int firstPartitionIndex, int lastPartitionIndex) {
		// Reads partition status over the caller's partition index range.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionStatus");
			request.put(JSON_TAG_INDEX_FIRST, firstPartitionIndex);
			request.put(JSON_TAG_INDEX_LAST, lastPartitionIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPartitionArmingLevelEnableUpdate(String serialNumber, int index, JSONObject enabledArmingLevels) {
		// Writes partitionArmingLevelEnable with one item for the given partition index. Unlike
		// the other single-item writes, it sets no indexFirst or indexLast.
		JSONObject command = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		JSONObject value = new JSONObject();

		try {
			// A null map enables all eight levels.
			if (enabledArmingLevels == null) {
				value.put("level1", true);
				value.put("level2", true);
				value.put("level3", true);
				value.put("level4", true);
				value.put("level5", true);
				value.put("level6", true);
				value.put("level7", true);
				value.put("level8", true);
			} else {
				// optBoolean returns false for a missing or non-boolean key, so {"level1":true}
				// writes level1 true and level2 to level8 false.
				value.put("level1", enabledArmingLevels.optBoolean("level1"));
				value.put("level2", enabledArmingLevels.optBoolean("level2"));
				value.put("level3", enabledArmingLevels.optBoolean("level3"));
				value.put("level4", enabledArmingLevels.optBoolean("level4"));
				value.put("level5", enabledArmingLevels.optBoolean("level5"));
				value.put("level6", enabledArmingLevels.optBoolean("level6"));
				value.put("level7", enabledArmingLevels.optBoolean("level7"));
				value.put("level8", enabledArmingLevels.optBoolean("level8"));
			}

			item.put(JSON_TAG_INDEX, index);
			item.put(JSON_TAG_VALUE, value);

			items.put(item);

			command.put(JSON_TAG_NAME, "partitionArmingLevelEnable");
			command.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, command);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPartitionPanelOptions(String serialNumber, int indexFirst, int indexLast) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionPanelOptions");
			request.put(JSON_TAG_INDEX_FIRST, indexFirst);
			request.put(JSON_TAG_INDEX_LAST, indexLast);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPartitionArmingLevelEnable(String serialNumber, int indexFirst, int indexLast) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionArmingLevelEnable");
			request.put(JSON_TAG_INDEX_FIRST, indexFirst);
			request.put(JSON_TAG_INDEX_LAST, indexLast);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestArmingLevelOptionsByLevel(String serialNumber) {
		// Like requestArmingLevelNames, this fixes the range at 0 to 7 and reads one entry per
		// arming level.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "armingOptionsSupportedByArmingLevel");
			request.put(JSON_TAG_INDEX_FIRST, 0);
			request.put(JSON_TAG_INDEX_LAST, 7);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Touchpad Commands
	public static void requestTouchpadVersions(String serialNumber, int startIndex, int endIndex) {
		// Touchpad reads take an index range and differ only in setting name: touchpadVersions,
		// touchpadConfiguration and touchpadStatus.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "touchpadVersions");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestTouchpadConfigs(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "touchpadConfiguration");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestTouchpadStatuses(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "touchpadStatus");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestTouchpadRename(String serialNumber, int index, String name) {
		// Renames a touchpad with the single-item write shape under touchpadName.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			item.put(JSON_TAG_INDEX, index);
			item.put(JSON_TAG_VALUE, name);

			items.put(item);

			request.put(JSON_TAG_NAME, "touchpadName");
			request.put(JSON_TAG_INDEX_FIRST, index);
			request.put(JSON_TAG_INDEX_LAST, index);
			request.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestTouchpadReset(String serialNumber, int index) {
		// Same resetActions command as requestSoftReset, distinguished by the control value
		// touchpadSoftwareReset and the added touchpadIndex.
		JSONObject command = new JSONObject();
		try {
			command.put("control", "touchpadSoftwareReset");
			command.put("touchpadIndex", index);

			sendSocketRequest("resetActions", serialNumber, command);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Zone Commands
	public static void requestZoneId(String serialNumber, int startIndex, int endIndex) {
		// Zone reads take an inclusive-style index range and differ only in setting name: zoneId,
		// zoneOptions, zoneName, zoneStatus, zoneConfiguration and partitionZoneConfiguration.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "zoneId");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZoneOptions(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			items.put(item);

			request.put(JSON_TAG_NAME, "zoneOptions");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZoneOptionsUpdate(String serialNumber, int index, JSONObject zoneOptionsObject) {
		// The caller's options object becomes the single item's value unchanged, under the same
		// setting name, zoneOptions, that the read uses.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			item.put(JSON_TAG_INDEX, index);
			item.put(JSON_TAG_VALUE, zoneOptionsObject);

			items.put(item);

			request.put(JSON_TAG_NAME, "zoneOptions");
			request.put(JSON_TAG_INDEX_FIRST, index);
			request.put(JSON_TAG_INDEX_LAST, index);
			request.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZoneNames(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			items.put(item);
			request.put(JSON_TAG_NAME, "zoneName");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZoneRename(String serialNumber, int index, String name) {
		// Renames a zone with the single-item write shape under zoneName.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			item.put(JSON_TAG_INDEX, index);
			item.put(JSON_TAG_VALUE, name);
			items.put(item);

			request.put(JSON_TAG_NAME, "zoneName");
			request.put(JSON_TAG_INDEX_FIRST, index);
			request.put(JSON_TAG_INDEX_LAST, index);
			request.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZoneStatuses(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "zoneStatus");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZoneConfigurations(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "zoneConfiguration");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPartitionZoneConfigurations(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionZoneConfiguration");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Pinpad Commands
	public static void requestPinpadStatuses(String serialNumber, int startIndex, int endIndex) {
		// Pinpad and siren reads take an index range and differ only in setting name, in
		// device-level and partition-level variants.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "wirelessPinpadStatus");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPinpadConfigs(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "wirelessPinpadConfig");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPartitionPinpadConfigs(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionWirelessPinpadConfig");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPartitionPinpadStatuses(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionWirelessPinpadStatus");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Siren Commands
	public static void requestSirenStatuses(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "wirelessSirenStatus");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestSirenConfigs(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "wirelessSirenConfig");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPartitionSirenConfigs(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionWirelessSirenConfig");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestPartitionSirenStatuses(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "partitionWirelessSirenStatus");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Local Scene Commands
	public static void requestLocalScenes(String serialNumber, int startIndex, int endIndex) {
		// Scene reads take an index range; this one reads localScenesId, which
		// requestLocalSceneAdd, requestLocalSceneDelete and requestLocalSceneModify also write.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "localScenesId");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneAdd(String serialNumber, String name) {
		// Adds a scene by writing localScenesId at index 254, in both the item and the range. The
		// scene is created inactive, with the given name, id 254 and empty trigger and action
		// index lists. Delete and modify write to the same index and differ only in the value
		// fields.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject value = new JSONObject();
		JSONObject valueInside = new JSONObject();
		try {
			valueInside.put("active", false);
			valueInside.put("name", name);
			valueInside.put("id", 254);
			valueInside.put("triggerIndexes", new JSONArray());
			valueInside.put("actionIndexes", new JSONArray());

			value.put(JSON_TAG_INDEX, 254);
			value.put(JSON_TAG_VALUE, valueInside);

			items.put(value);

			request.put(JSON_TAG_NAME, "localScenesId");
			request.put(JSON_TAG_INDEX_FIRST, 254);
			request.put(JSON_TAG_INDEX_LAST, 254);
			request.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneAddAction(String serialNumber, int sceneIndex, JSONObject actionJSON) {
		// Wraps the single action object in a one-element actions array next to the scene index
		// and sends it as addActionsToLocalScene.
		JSONObject request = new JSONObject();
		JSONArray actionsArray = new JSONArray();
		JSONObject value = new JSONObject();

		try {
			actionsArray.put(actionJSON);
			value.put(JSON_TAG_SCENE_INDEX, sceneIndex);
			value.put("actions", actionsArray);

			request.put(JSON_TAG_NAME, "addActionsToLocalScene");
			request.put(JSON_TAG_VALUE, value);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneRename(String serialNumber, int sceneIndex, String newName) {
		// Renames a scene through the localSceneNames setting with the single-item write shape,
		// keyed by the scene index.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			item.put(JSON_TAG_INDEX, sceneIndex);
			item.put(JSON_TAG_VALUE, newName);

			items.put(item);

			request.put(JSON_TAG_NAME, "localSceneNames");
			request.put(JSON_TAG_INDEX_FIRST, sceneIndex);
			request.put(JSON_TAG_INDEX_LAST, sceneIndex);
			request.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneDelete(String serialNumber, int sceneId) {
		// Deletes a scene through the same index-254 write as add and modify. The value carries
		// remove true, active false and the scene id to remove.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject value = new JSONObject();
		JSONObject valueInside = new JSONObject();
		try {
			valueInside.put("active", false);
			valueInside.put("remove", true);
			valueInside.put("id", sceneId);

			value.put(JSON_TAG_INDEX, 254);
			value.put(JSON_TAG_VALUE, valueInside);

			items.put(value);

			request.put(JSON_TAG_NAME, "localScenesId");
			request.put(JSON_TAG_INDEX_FIRST, 254);
			request.put(JSON_TAG_INDEX_LAST, 254);
			request.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneActions(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "localSceneActions");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneDeleteActions(String serialNumber, int sceneIndex, JSONArray actionIndexes) {
		// actionIndexes must be non-null, because length() is read outside any null check.
		// numberOfIndexes is its length, so [3,5] sends numberOfIndexes 2 alongside indexes [3,5].
		JSONObject request = new JSONObject();
		JSONObject value = new JSONObject();
		try {
			value.put(JSON_TAG_SCENE_INDEX, sceneIndex);
			value.put("numberOfIndexes", actionIndexes.length());
			value.put("indexes", actionIndexes);

			request.put(JSON_TAG_NAME, "removeActionsFromScene");
			request.put(JSON_TAG_VALUE, value);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneModify(String serialNumber, int sceneIndex, boolean active, String name, JSONArray ti, JSONArray ai) {
		// Modifies a scene through the index-254 write. id takes sceneIndex, and the trigger and
		// action index arrays are passed as given; a null array leaves its key out.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject value = new JSONObject();
		JSONObject valueInside = new JSONObject();
		try {
			valueInside.put("active", active);
			valueInside.put("name", name);
			valueInside.put("id", sceneIndex);
			valueInside.put("triggerIndexes", ti);
			valueInside.put("actionIndexes", ai);

			value.put(JSON_TAG_INDEX, 254);
			value.put(JSON_TAG_VALUE, valueInside);

			items.put(value);

			request.put(JSON_TAG_NAME, "localScenesId");
			request.put(JSON_TAG_INDEX_FIRST, 254);
			request.put(JSON_TAG_INDEX_LAST, 254);
			request.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneExecuteNow(String serialNumber, int sceneId) {
		// Direct manualSceneTrigger. The sceneId argument is sent under the key sceneIndex.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_SCENE_INDEX, sceneId);
			sendSocketRequest("manualSceneTrigger", serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneDeleteTriggers(String serialNumber, int sceneIndex, JSONArray triggerIndexes) {
		// Mirrors requestLocalSceneDeleteActions for triggers: triggerIndexes must be non-null,
		// and its length is sent as numberOfIndexes.
		JSONObject request = new JSONObject();
		JSONObject value = new JSONObject();
		try {
			value.put(JSON_TAG_SCENE_INDEX, sceneIndex);
			value.put("numberOfIndexes", triggerIndexes.length());
			value.put("indexes", triggerIndexes);

			request.put(JSON_TAG_NAME, "removeTriggersFromScene");
			request.put(JSON_TAG_VALUE, value);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneAddTrigger(String serialNumber, int scene, JSONObject triggerJSON) {
		// Wraps the single trigger in a triggers array and sends it as addTriggersToLocalScene.
		JSONObject request = new JSONObject();
		JSONArray triggersArray = new JSONArray();
		JSONObject value = new JSONObject();

		try {
			triggersArray.put(triggerJSON);
			value.put(JSON_TAG_SCENE_INDEX, scene);
			value.put("triggers", triggersArray);

			request.put(JSON_TAG_NAME, "addTriggersToLocalScene");
			request.put(JSON_TAG_VALUE, value);
			sendWriteMFDSocketRequestInArray(serialNumber, request);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestLocalSceneTriggers(String serialNumber, int startIndex, int endIndex) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "localSceneTriggers");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Mobile Device
	public static void requestMobileDeviceStatuses(String serialNumber, int startIndex, int endIndex) {
		// Mobile device reads take an index range and differ only in setting name; names are read
		// and written under the same name, mobileDeviceName.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "mobileDeviceStatus");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);

			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestMobileDeviceSettings(String serialNumber, int startIndex, int endIndex) {
		final JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "mobileDeviceSettings");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);

			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestMobileDeviceSettingsEx(String serialNumber, int startIndex, int endIndex) {
		final JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "mobileDeviceSettingsEx");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);

			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestMobileDeviceNames(String serialNumber, int startIndex, int endIndex) {
		final JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "mobileDeviceName");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);

			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestMobileDeviceRename(String serialNumber, int index, String name) {
		// Renames a mobile device with the single-item write shape under mobileDeviceName.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			item.put(JSON_TAG_INDEX, index);
			item.put(JSON_TAG_VALUE, name);

			items.put(item);

			request.put(JSON_TAG_NAME, "mobileDeviceName");
			request.put(JSON_TAG_INDEX_FIRST, index);
			request.put(JSON_TAG_INDEX_LAST, index);
			request.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestMobileDeviceConfigs(String serialNumber, int startIndex, int endIndex) {
		final JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "mobileDeviceConfig");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);

			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestMobileDeviceVersions(String serialNumber, int startIndex, int endIndex) {
		final JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_NAME, "mobileDeviceVersions");
			request.put(JSON_TAG_INDEX_FIRST, startIndex);
			request.put(JSON_TAG_INDEX_LAST, endIndex);

			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Z-Wave Commands
	//region Z-Wave Gateway Operations
	public static void requestZwaveNetworkInfo(String serialNumber) {
		// Z-Wave requests put the command under cmd and go through sendLocalZwave. Gateway-level
		// commands such as this one carry no nodeId.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "getNetworkInfo");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveNodes(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "nodeList");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveDsk(String serialNumber) {
		// An empty or null serial number returns before anything is built or sent; no other Z-Wave
		// method here checks it.
		if (TextUtils.isEmpty(serialNumber)) {
			return;
		}
		try {
			JSONObject request = new JSONObject();
			request.put(JSON_TAG_COMMAND, "getS2Dsk");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveCheckOnlineStatus(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "checkOnlineStatus");
			request.put(JSON_TAG_NODE_ID, nodeId);
			// Passes forceServer true, so the envelope gets bypassCache true.
			// requestZwaveCheckLastOnlineStatus sends no such flag.
			sendZwaveSocketRequestInArray(serialNumber, true, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveCheckLastOnlineStatus(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "getLastKnownOnlineStatus");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveNodeProtocolInfo(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "getProtocolInfo");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveManufacturerInfo(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "getManufacturerInfo");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveCommandClasses(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "getNodeCmdClasses");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveDeviceNames(String serialNumber, int indexFirst, int indexLast) {
		// Z-Wave device names are read through readMFD rather than sendLocalZwave.
		// requestZwaveRenameDevice uses the node id as the item index for the same
		// zwaveDeviceNames setting.
		JSONObject request = new JSONObject();

		try {
			request.put(JSON_TAG_INDEX_FIRST, indexFirst);
			request.put(JSON_TAG_INDEX_LAST, indexLast);
			request.put(JSON_TAG_NAME, "zwaveDeviceNames");
			sendReadMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Z-Wave Network Management
	public static void requestZwaveLearnNetworkClassic(String serialNumber) {
		// The three learn-mode requests differ only in cmd: controllerLearnModeClassic,
		// controllerLearnModeNwe and controllerLearnModeNwi.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "controllerLearnModeClassic");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveLearnNetworkExclude(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "controllerLearnModeNwe");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveLearnNetworkInclude(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "controllerLearnModeNwi");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveAddDevice(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "addDevice");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the numeric code as two bytes taken from its hexadecimal form.
	 * An empty code cancels the running controller operation instead.
	 */
	public static void requestZwaveAddDeviceS2Dsk(String serialNumber, String s2DskCode) {
		if (TextUtils.isEmpty(s2DskCode)) {
			requestZwaveCancelOperation(serialNumber);
			return;
		}
		// The code is parsed as a decimal integer and turned into lowercase hex; non-numeric input
		// throws NumberFormatException here, outside the try. For example, 12345 becomes "3039",
		// which is sent as the bytes 0x30 and 0x39, that is [48,57].
		String hexString = Integer.toHexString(Integer.valueOf(s2DskCode));
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		JSONArray dskArray = new JSONArray();
		try {
			// The first two hex digits become the first byte and the rest the second. The byte
			// cast makes values above 127 negative, so 65535 ("ffff") is sent as [-1,-1]. dskLen
			// is always 2.
			dskArray.put((byte) Integer.parseInt(hexString.substring(0, 2), 16));
			dskArray.put((byte) Integer.parseInt(hexString.substring(2), 16));
			data.put("dskLen", 2);
			data.put("dsk", dskArray);
			request.put(JSON_TAG_COMMAND, "addDeviceS2Dsk");
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveRemoveDevice(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "removeDevice");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveCancelOperation(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "cancelControllerCmd");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveBoardReset(String serialNumber, boolean hardReset) {
		JSONObject request = new JSONObject();
		try {
			// One method covers both resets; the flag picks cmd hardReset or softReset.
			request.put(JSON_TAG_COMMAND, hardReset ? "hardReset" : "softReset");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveRemoveFailedDevice(String serialNumber, int nodeId) {
		// Failed-node removal and replacement differ only in cmd and both target a single nodeId.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "removeFailedNode");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveReplaceFailedNode(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "replaceFailedNode");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveOptimizeNetwork(String serialNumber) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "optimizeNetwork");
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveOptimizeNode(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "optimizeSingle");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveRenameDevice(String serialNumber, int nodeId, String name) {
		// Writes the Z-Wave device name through writeMFD under zwaveDeviceNames, using nodeId as
		// both the item index and the range bounds.
		JSONObject request = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			item.put(JSON_TAG_INDEX, nodeId);
			item.put(JSON_TAG_VALUE, name);
			items.put(item);

			request.put(JSON_TAG_NAME, "zwaveDeviceNames");
			request.put(JSON_TAG_INDEX_FIRST, nodeId);
			request.put(JSON_TAG_INDEX_LAST, nodeId);
			request.put(JSON_TAG_ITEMS, items);
			sendWriteMFDSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwavePowerLevel(String serialNumber, int nodeId) {
		// Delegates to the generic get, which wraps commandClass powerlevel and command
		// powerlevelGet inside a generalGetValue message.
		requestZwaveGeneralGet(serialNumber, nodeId, "powerlevel", "powerlevelGet");
	}
	//endregion

	//region Z-Wave Generic Operations
	// Basic
	public static void requestZwaveBasicSet(String serialNumber, int nodeId, JSONObject data) {
		// Basic set goes through the generic generalSetValue wrapper with the caller's data.
		requestZwaveGeneralSet(serialNumber, nodeId, "basic", "basicSet", data);
	}

	public static void requestZwaveBasicGetState(String serialNumber, int nodeId) {
		// The basic state read uses the dedicated cmd basicGetState rather than the generic get
		// wrapper.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "basicGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Battery
	public static void requestZwaveBatteryLevelState(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "batteryGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Notification
	public static void requestZwaveNotificationsSupported(String serialNumber, int nodeId) {
		// Notification and event queries both use the notification command class and differ only
		// in the command name.
		requestZwaveGeneralGet(serialNumber, nodeId, "notification", "notificationSupportedGet");
	}

	public static void requestZwaveEventsSupported(String serialNumber, int nodeId) {
		requestZwaveGeneralGet(serialNumber, nodeId, "notification", "eventSupportedGet");
	}


	// Multi-Channel
	public static void requestZwaveMultiChannelEndpointsCount(String serialNumber, int nodeId) {
		requestZwaveGeneralGet(serialNumber, nodeId, "multiChannel", "multiChannelEndPointGet");
	}

	public static void requestZwaveMultiChannelFindAllEndpoints(String serialNumber, int nodeId) {
		// Asks the node for every endpoint by setting both device-class filters to any.
		JSONObject data = new JSONObject();
		try {
			data.put("genericDeviceClass", "any");
			data.put("specificDeviceClass", "any");
			requestZwaveGeneralGet(serialNumber, nodeId, "multiChannel", "multiChannelEndPointFind", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveMultiChannelGetCapabilities(String serialNumber, int nodeId, int endpointNumber) {
		JSONObject data = new JSONObject();
		try {
			data.put("endPoint", endpointNumber);
			requestZwaveGeneralGet(serialNumber, nodeId, "multiChannel", "multiChannelCapabilityGet", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveMultiChannelCommand(String serialNumber, int nodeId, int channelNumber, String command, JSONObject data) {
		// Wraps one command in a multichannelCmd message. The inner command has its own cmd,
		// nodeId and optional data, and it sits inside a one-element data array alongside
		// channelNumber.
		JSONObject request = new JSONObject();
		JSONArray commandArray = new JSONArray();
		JSONObject encapsulatedCommand = new JSONObject();
		try {
			encapsulatedCommand.put(JSON_TAG_COMMAND, command);
			encapsulatedCommand.put(JSON_TAG_NODE_ID, nodeId);
			if (data != null) {
				encapsulatedCommand.put(JSON_TAG_DATA, data);
			}
			commandArray.put(encapsulatedCommand);
			request.put(JSON_TAG_COMMAND, "multichannelCmd");
			request.put("channelNumber", channelNumber);
			request.put(JSON_TAG_DATA, commandArray);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Time
	public static void requestZwaveTimeOffset(String serialNumber, int nodeId) {
		// Passing null explicitly gives the same message as the four-argument generic get: no
		// inner data and no cache bypass.
		requestZwaveGeneralGet(serialNumber, nodeId, "time", "timeOffsetGet", null);
	}

	public static void requestZwaveTimeOffsetSync(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			// Sets a zero time-zone offset with positive signs and all daylight-saving start and
			// end fields at zero; none of these values come from the phone's own time zone.
			request.put("hourTzo", 0);
			request.put("signTzo", "positive");
			request.put("minuteTzo", 0);
			request.put("minuteOffsetDst", 0);
			request.put("signOffsetDst", "positive");
			request.put("monthStartDst", 0);
			request.put("dayStartDst", 0);
			request.put("hourStartDst", 0);
			request.put("monthEndDst", 0);
			request.put("dayEndDst", 0);
			request.put("hourEndDst", 0);
			requestZwaveGeneralSet(serialNumber, nodeId, "time", "timeOffsetSet", request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveTimeParameters(String serialNumber, int nodeId) {
		requestZwaveGeneralGet(serialNumber, nodeId, "timeParameters", "timeParametersGet", null);
	}

	public static void requestZwaveTimeParametersSync(String serialNumber, int nodeId) {
		// Takes the current time in GMT, so the hour, minute and second fields are UTC regardless
		// of the device locale.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		JSONObject request = new JSONObject();
		try {
			request.put("year", calendar.get(Calendar.YEAR));
			// Calendar.MONTH counts from 0, so one is added: March is read as 2 and sent as 3.
			request.put("month", calendar.get(Calendar.MONTH) + 1);
			request.put("day", calendar.get(Calendar.DAY_OF_MONTH));
			request.put("hourUtc", calendar.get(Calendar.HOUR_OF_DAY));
			request.put("minuteUtc", calendar.get(Calendar.MINUTE));
			request.put("secondUtc", calendar.get(Calendar.SECOND));
			requestZwaveGeneralSet(serialNumber, nodeId, "timeParameters", "timeParametersSet", request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Command Classes
	public static void requestZwaveCommandClassVersion(String serialNumber, int nodeId, String commandClass) {
		// Wraps the queried command class name in data.requestedCommandClass under the version
		// command class.
		JSONObject data = new JSONObject();
		try {
			data.put("requestedCommandClass", commandClass);
			requestZwaveGeneralGet(serialNumber, nodeId, "version", "versionCommandClassGet", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Z-Wave - Sensor Multilevel
	public static void requestZwaveSensorMultilevelReading(String serialNumber, int nodeId, SensorType sensorType, SensorScale scale) {
		try {
			// Without a sensor type no inner data is sent, and the scale is added only when a type
			// is given. This is the only generic get here that passes alwaysSendToServer true, so
			// the envelope carries bypassCache.
			JSONObject data = null;
			if (sensorType != null) {
				data = new JSONObject();
				data.put("sensorType", sensorType.getJsonString());
				if (scale != null) {
					data.put("scale", scale.getJsonString());
				}
			}
			requestZwaveGeneralGet(serialNumber, nodeId, "sensorMultilevel", "sensorMultilevelGet", data, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveSensorMultilevelSupportedSensors(String serialNumber, int nodeId) {
		requestZwaveGeneralGet(serialNumber, nodeId, "sensorMultilevel", "sensorMultilevelSupportedGetSensor", null);
	}

	public static void requestZwaveSensorMultilevelSupportedScales(String serialNumber, int nodeId, SensorType sensorType) {
		// Unlike the reading request, a null sensor type still sends an empty inner data object
		// rather than none.
		JSONObject data = new JSONObject();
		try {
			if (sensorType != null) {
				data.put("sensorType", sensorType.getJsonString());
			}
			requestZwaveGeneralGet(serialNumber, nodeId, "sensorMultilevel", "sensorMultilevelSupportedGetScale", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Z-Wave - Sensor Binary
	public static void requestZwaveSensorBinaryReading(String serialNumber, int nodeId, SensorType sensorType) {
		try {
			// Same rule as the multilevel reading: data is sent only when a sensor type is given.
			// Here the cache is not bypassed.
			JSONObject data = null;
			if (sensorType != null) {
				data = new JSONObject();
				data.put("sensorType", sensorType.getJsonString());
			}
			requestZwaveGeneralGet(serialNumber, nodeId, "sensorBinary", "sensorBinaryGet", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveSensorBinarySupportedSensors(String serialNumber, int nodeId) {
		requestZwaveGeneralGet(serialNumber, nodeId, "sensorBinary", "sensorBinarySupportedGetSensor", null);
	}
	//endregion

	//region Z-Wave - Switch Multilevel
	public static void requestZwaveSwitchMultilevelChange(String serialNumber, int nodeId, int value) {
		JSONObject request = new JSONObject();
		// The level is sent exactly as given under data.value with cmd switchMultilevelSet; no
		// clamping is done here.
		JSONObject data = new JSONObject();
		try {
			data.put("value", value);
			request.put(JSON_TAG_COMMAND, "switchMultilevelSet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveSwitchMultilevelState(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "switchMultilevelGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Z-Wave - Switch Binary
	public static void requestZwaveSwitchBinaryState(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "switchBinaryGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveSwitchBinaryStateChange(String serialNumber, int nodeId, boolean newState) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// The boolean becomes the string on or off under targetValue.
			data.put("targetValue", newState ? "on" : "off");
			request.put(JSON_TAG_COMMAND, "switchBinarySet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Z-Wave - Switch Color
	public static void requestZwaveSwitchColorChange(String serialNumber, int nodeId, JSONObject data) {
		// Color changes go through the generic set with the caller's data object.
		requestZwaveGeneralSet(serialNumber, nodeId, "switchColor", "switchColorSet", data);
	}

	public static void requestZwaveSwitchColor(String serialNumber, int nodeId, ColorComponent colorId) {
		try {
			JSONObject data = new JSONObject();
			// A null colorId throws NullPointerException here, which the broad catch below prints,
			// so nothing is sent.
			data.put("colorComponentId", colorId.getJsonString());
			requestZwaveGeneralGet(serialNumber, nodeId, "switchColor", "switchColorGet", data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void requestZwaveSwitchColorSupported(String serialNumber, int nodeId) {
		requestZwaveGeneralGet(serialNumber, nodeId, "switchColor", "switchColorSupportedGet");
	}
	//endregion

	//region Z-Wave - Thermostat
	//region Thermostat Mode

	public static void requestZwaveThermostatModeChange(String serialNumber, int nodeId, ThermostatMode mode) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// The mode is sent as its JSON string with noOfManufacturerDataFields fixed at 0.
			data.put("mode", mode.getJsonString());
			data.put("noOfManufacturerDataFields", 0);
			request.put(JSON_TAG_COMMAND, "thermostatModeSet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveThermostatMode(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "thermostatModeGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Thermostat Fan Mode
	public static void requestZwaveThermostatFanModeChange(String serialNumber, int nodeId, ThermostatFanMode mode) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// Sends the fan mode with off fixed at false.
			data.put("fanMode", mode.getJsonString());
			data.put("off", false);
			request.put(JSON_TAG_COMMAND, "thermostatFanModeSet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveThermostatFanMode(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "thermostatFanModeGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveThermostatFanModeSupported(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "thermostatFanSupportedGet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Thermostat Setpoint
	public static void requestZwaveThermostatSetpointChange(String serialNumber, int nodeId, ThermostatSetpointType type, double temperature, TemperatureScale scale) {
		// Converts both enums to their JSON strings and delegates to the private string version. A
		// null type or scale throws NullPointerException here, outside any catch.
		String temperatureTypeString = type.getJsonString();
		String temperatureScaleString = scale.getJsonString();
		requestZwaveThermostatSetpointChange(serialNumber, nodeId, temperatureTypeString, temperature, temperatureScaleString);
	}

	public static void requestZwaveThermostatSetpoint(String serialNumber, int nodeId, ThermostatSetpointType type) {
		String temperatureTypeString = type.getJsonString();
		requestZwaveThermostatSetpoint(serialNumber, nodeId, temperatureTypeString);
	}

	public static void requestZwaveThermostatSetpoint(String serialNumber, int nodeId, String setpointType) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("setpointType", setpointType);
			request.put(JSON_TAG_COMMAND, "thermostatSetpointGet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			// Forces the server path, so bypassCache is set for setpoint reads.
			sendZwaveSocketRequestInArray(serialNumber, true, request);
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	private static void requestZwaveThermostatSetpointChange(String serialNumber, int nodeId, String setpointType, double temperature, String scale) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("setpointType", setpointType);
			data.put("scale", scale);
			// A NaN or infinite temperature makes JSONObject.put throw JSONException, which is
			// printed, and nothing is sent.
			data.put("value", temperature);
			request.put(JSON_TAG_COMMAND, "thermostatSetpointSet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	public static void requestZwaveThermostatSetpointSupported(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "thermostatSetpointSupportedGet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Thermostat Supported Modes
	public static void requestZwaveThermostatSupportedModes(String serialNumber, int nodeId) {
		// Supported thermostat modes are read with the dedicated cmd thermostatModeSupportedGet,
		// not through the generic get.
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "thermostatModeSupportedGet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Thermostat Operating State
	public static void requestZwaveThermostatFanState(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "thermostatFanStateGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveThermostatOperatingMode(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "thermostatStateGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveThermostatCurrentAirTemp(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "temperatureGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			// The air temperature read also forces the server path, like the setpoint read and the
			// online check.
			sendZwaveSocketRequestInArray(serialNumber, true, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion
	//endregion

	//region Z-Wave - Barrier Operator
	public static void requestZwaveBarrierOperatorState(String serialNumber, int nodeId) {
		// Barrier operator read and write use the generic wrappers with the barrierOperator
		// command class.
		requestZwaveGeneralGet(serialNumber, nodeId, "barrierOperator", "barrierOperatorGet");
	}

	public static void requestZwaveBarrierOperatorStateChange(String serialNumber, int nodeId, JSONObject data) {
		requestZwaveGeneralSet(serialNumber, nodeId, "barrierOperator", "barrierOperatorSet", data);
	}
	//endregion

	//region Z-Wave - Door Lock
	public static void requestZwaveDoorLockMode(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "doorLockGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveDoorLockModeChange(String serialNumber, int nodeId, boolean lock) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// true maps to DoorLockMode.SECURED and false to UNSECURED, each sent as its JSON
			// string.
			data.put("doorLockMode", (lock ? DoorLockMode.SECURED : DoorLockMode.UNSECURED).getJsonString());
			request.put(JSON_TAG_COMMAND, "doorLockSet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveDoorLockUserCode(String serialNumber, int nodeId, int userIdentifier) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("userIdentifier", userIdentifier);
			request.put(JSON_TAG_COMMAND, "doorLockUserCodeGet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveDoorLockUserCodeAdd(String serialNumber, int nodeId, int userIdentifier, String userCode) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("userIdentifier", userIdentifier);
			// Adding a code marks the slot occupied and carries the code itself.
			data.put("userIdStatus", "occupied");
			data.put("userCode", userCode);
			request.put(JSON_TAG_COMMAND, "doorLockUserCodeSet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveDoorLockUserCodeDelete(String serialNumber, int nodeId, int userIdentifier) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("userIdentifier", userIdentifier);
			// Deleting writes the same doorLockUserCodeSet command with status availableNotSet and
			// no userCode key.
			data.put("userIdStatus", "availableNotSet");
			request.put(JSON_TAG_COMMAND, "doorLockUserCodeSet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveDoorLockUserCodeEdit(String serialNumber, int nodeId, int userIdentifier, String userCode) {
		// Editing sends exactly the add request, so a new code simply overwrites the slot.
		requestZwaveDoorLockUserCodeAdd(serialNumber, nodeId, userIdentifier, userCode);
	}

	public static void requestZwaveDoorLockUserMaxCount(String serialNumber, int nodeId) {
		// The maximum user count is read through the generic get under the userCode command class.
		requestZwaveGeneralGet(serialNumber, nodeId, "userCode", "usersNumberGet", null);
	}
	//endregion

	//region Z-Wave - Door Lock Logging
	public static void requestZwaveDoorLockLogMaxCount(String serialNumber, int nodeId) {
		requestZwaveGeneralGet(serialNumber, nodeId, "doorLockLogging", "doorLockLoggingRecordsSupportedGet", null);
	}

	public static void requestZwaveDoorLockLog(String serialNumber, int nodeId, int recordNumber) {
		// Fetches one log record by number through the doorLockLogging command class.
		JSONObject data = new JSONObject();
		try {
			data.put("recordNumber", recordNumber);
			requestZwaveGeneralGet(serialNumber, nodeId, "doorLockLogging", "recordGet", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Z-Wave - Garage Door
	/**
	 * Open if true & Closed if false
	 */
	public static void requestZwaveGarageDoorStateChange(String serialNumber, int nodeId, boolean open) {
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// The flag becomes the string open or close under targetValue.
			data.put("targetValue", open ? "open" : "close");
			request.put(JSON_TAG_COMMAND, "garageDoorSet");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void requestZwaveGarageDoorState(String serialNumber, int nodeId) {
		JSONObject request = new JSONObject();
		try {
			request.put(JSON_TAG_COMMAND, "garageDoorGetState");
			request.put(JSON_TAG_NODE_ID, nodeId);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Z-Wave - ZWave Plus (Network Info)
	public static void requestZwavePlusNodeInfo(String serialNumber, int nodeId) {
		// Reads Z-Wave Plus node info through the generic get with no inner data.
		requestZwaveGeneralGet(serialNumber, nodeId, "zwaveplusInfo", "zwaveplusInfoGet");
	}
	//endregion

	//region Z-Wave - Generic Commands
	private static void requestZwaveGeneralGet(String serialNumber, int nodeId, String commandClass, String command) {
		// The shortest overload passes null data, which the next overload turns into no cache
		// bypass.
		requestZwaveGeneralGet(serialNumber, nodeId, commandClass, command, null);
	}

	private static void requestZwaveGeneralGet(String serialNumber, int nodeId, String commandClass, String command, JSONObject otherData) {
		requestZwaveGeneralGet(serialNumber, nodeId, commandClass, command, otherData, false);
	}

	private static void requestZwaveGeneralGet(String serialNumber, int nodeId, String commandClass, String command, JSONObject otherData, boolean alwaysSendToServer) {
		// Builds {cmd: generalGetValue, nodeId, data: {commandClass, command, data?}}; the inner
		// data key is added only when otherData is non-null. alwaysSendToServer is passed through
		// as forceServer, which adds bypassCache.
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("commandClass", commandClass);
			data.put("command", command);
			if (otherData != null) {
				data.put(JSON_TAG_DATA, otherData);
			}
			request.put(JSON_TAG_COMMAND, "generalGetValue");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, data);
			sendZwaveSocketRequestInArray(serialNumber, alwaysSendToServer, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void requestZwaveGeneralSet(String serialNumber, int nodeId, String commandClass, String command, JSONObject data) {
		// Builds the same nesting as the generic get under generalSetValue and never forces the
		// server. A null data argument drops the inner data key, because JSONObject.put removes a
		// key whose value is null.
		JSONObject request = new JSONObject();
		JSONObject newData = new JSONObject();
		try {
			newData.put("commandClass", commandClass);
			newData.put("command", command);
			newData.put(JSON_TAG_DATA, data);
			request.put(JSON_TAG_COMMAND, "generalSetValue");
			request.put(JSON_TAG_NODE_ID, nodeId);
			request.put(JSON_TAG_DATA, newData);
			sendZwaveSocketRequestInArray(serialNumber, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion
	//endregion

	//region Sending Helper Methods
	static void sendReadMFDSocketRequestInArray(String serialNumber, JSONObject data) throws JSONException {
		// Reads use requestMfd with no request id, so each read gets a random UUID as its
		// requestId.
		sendSocketRequestInArray(COMMAND_RESPONSE_READ_MFD, serialNumber, data);
	}

	static void sendWriteMFDSocketRequestInArray(String serialNumber, JSONObject data) throws JSONException {
		// Writes pass the API user id as the request id, so every writeMFD envelope carries that
		// id as its requestId instead of a UUID.
		sendSocketRequestInArray(COMMAND_RESPONSE_WRITE_MFD, serialNumber, AccountUser.getSelf().getApiUserId(), data);
	}

	private static void sendZwaveSocketRequestInArray(String serialNumber, JSONObject data) throws JSONException {
		// Plain Z-Wave sends use no request id and no cache bypass.
		sendSocketRequestInArray("sendLocalZwave", serialNumber, data);
	}

	private static void sendZwaveSocketRequestInArray(String serialNumber, boolean forceServer, JSONObject data) throws JSONException {
		// The forced variant passes forceServer through with a null request id; bypassCache is
		// added only on this path.
		sendSocketRequestInArray("sendLocalZwave", serialNumber, forceServer, null, data);
	}

	private static void sendSocketRequest(String requestType, String serialNumber, JSONObject payloadJSONObject) throws JSONException {
		sendSocketRequest(requestType, serialNumber, null, payloadJSONObject);
	}

	private static void sendSocketRequest(String requestType, String serialNumber, String requestID, JSONObject payloadJSONObject) throws JSONException {
		// Envelope for single-object commands: deviceId and cmdrsp first, payload only when
		// non-null, then requestId.
		JSONObject request = new JSONObject();
		request.put("deviceId", serialNumber);
		request.put(JSON_TAG_COMMAND_RESPONSE, requestType);
		if (payloadJSONObject != null) {
			request.put(JSON_TAG_PAYLOAD, payloadJSONObject);
		}
		// A null or empty request id is replaced with a fresh random UUID, so every envelope has a
		// requestId.
		request.put(JSON_TAG_REQUEST_ID, TextUtils.isEmpty(requestID) ? UUID.randomUUID().toString() : requestID);

		// Monitor the specified request
		RequestManager.getInstance().trackRequest(request);
		// Tracking happens before the send, so RequestManager already holds the envelope when
		// sendSocketRequestFinal is called.
		sendSocketRequestFinal(CHANNEL_DEVICE_HELIX, "send", request);
	}

	private static void sendSocketRequestInArray(String requestType, String serialNumber, JSONObject... payloadJSONObject) throws JSONException {
		// These two overloads fill in the defaults, a null request id and then forceServer false,
		// before reaching the full builder.
		sendSocketRequestInArray(requestType, serialNumber, null, payloadJSONObject);
	}

	private static void sendSocketRequestInArray(String requestType, String serialNumber, String requestID, JSONObject... payloadJSONObject) throws JSONException {
		sendSocketRequestInArray(requestType, serialNumber, false, requestID, payloadJSONObject);
	}

	private static void sendSocketRequestInArray(String requestType, String serialNumber, boolean forceServer, String requestID, JSONObject... payloadJSONObject) throws JSONException {
		// Envelope for array payloads. Each vararg object becomes one element of the payload array
		// in order, so the single-object callers above always send a one-element array.
		JSONObject request = new JSONObject();
		JSONArray payloadArray = new JSONArray();

		for (JSONObject item : payloadJSONObject) {
			payloadArray.put(item);
		}

		request.put("deviceId", serialNumber);
		request.put(JSON_TAG_COMMAND_RESPONSE, requestType);
		// bypassCache is added only when forceServer is true and the type is sendLocalZwave
		// (ignoring case); forceServer on any other type has no effect.
		if (forceServer && COMMAND_RESPONSE_SEND_LOCAL_ZWAVE.equalsIgnoreCase(requestType)) {
			request.put("bypassCache", true);
		}
		request.put(JSON_TAG_PAYLOAD, payloadArray);
		// requestId follows the same rule as the single-object builder: a random UUID unless a
		// non-empty id was passed.
		request.put(JSON_TAG_REQUEST_ID, TextUtils.isEmpty(requestID) ? UUID.randomUUID().toString() : requestID);

		// Registers and sends exactly like sendSocketRequest, on the same channel and with the
		// same action.
		RequestManager.getInstance().trackRequest(request);
		sendSocketRequestFinal(CHANNEL_DEVICE_HELIX, "send", request);
	}
	//endregion
}
