/*
 * Lists every request a communication path must be able to send to a panel. Each method takes the
 * target device id, except the virtual keypad input method, which also takes a DeviceType first.
 * No method returns a value, so callers cannot get replies from the return value. CommPath
 * implements this interface without defining any method; its sync calls a subset of them in a
 * fixed order by device type.
 */
package com.telvilix.network.common;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overloads of one name, such as requestZoneBypassNew and the sensor readings, differ only in
 * their parameters, so an implementation must supply each one.
 */
public interface Requestable {

    /**
     * The first request of every sync, followed by the spacing pause.
     */
    void requestArmingLevelNames(String deviceId);

    /**
     * Second request of every sync, issued for all device types, including Connect Plus, whose
     * options the sync also writes locally.
     */
    void requestArmingLevelOptionsByLevel(String deviceId);

    /**
     * Requested during sync only for the new Helix family.
     */
    void requestBusModuleConfiguration(String deviceId);

    void requestDisarmWithPin(String deviceId, boolean tamper, boolean trouble, String pinAscii);

    /**
     * During sync this is requested only for types outside BAT Mini and the new Helix family.
     */
    void requestDuressPin(String deviceId);

    /**
     * Requested during sync for the same types as the duress pin, except BAT_CONNECT.
     */
    void requestEntryDelay(String deviceId);

    /**
     * Skipped during sync under the same conditions as requestEntryDelay.
     */
    void requestExitDelay(String deviceId);

    /**
     * Requested during sync for Connect Plus, BAT Connect and the new Helix family.
     */
    void requestExpansionSlot3Info(String deviceId);

    /**
     * Requested during every sync, just after the highest-index request.
     */
    void requestFirmwareVersion(String deviceId);

    void requestForceArm(String deviceId, ArmingLevel armingLevel, int partition);

    /**
     * Requested during every sync, before the panel definition.
     */
    void requestGatewayId(String deviceId);

    /**
     * Issued during sync after the highest_index columns for the device have been reset to 0.
     */
    void requestHighestUsedIndices(String deviceId);

    void requestInitiateCommTest(String deviceId, int pathType, int testMode);

    void requestLocalSceneAdd(String deviceId, String name);

    void requestLocalSceneAddAction(String deviceId, int sceneId, JSONObject jsonAction);

    void requestLocalSceneAddTrigger(String deviceId, int sceneId, JSONObject jsonTrigger);

    void requestLocalSceneDelete(String deviceId, int sceneId);

    void requestLocalSceneDeleteActions(String deviceId, int sceneId, JSONArray jsonActionIds);

    void requestLocalSceneDeleteTriggers(String deviceId, int sceneId, JSONArray jsonTriggerIds);

    void requestLocalSceneExecuteNow(String deviceId, int sceneId);

    void requestLocalSceneModify(String deviceId, int sceneId, boolean enabled, String name, JSONArray jsonActions, JSONArray jsonTriggers);

    void requestLocalSceneRename(String deviceId, int sceneId, String name);

    /**
     * offset and limit select one page of scenes; the other offset/limit pairs here take the same
     * shape.
     */
    void requestLocalScenes(String deviceId, int offset, int limit);

    /**
     * During sync this is requested only on the Z-Wave branch, before the DSK and node requests.
     */
    void requestLocation(String deviceId);

    void requestLocationUpdate(String deviceId, double latitude, double longitude);

    /**
     * Requested during sync only for the new Helix family.
     */
    void requestMinimumPinLength(String deviceId);

    void requestMobileDeviceNames(String deviceId, int offset, int limit);

    void requestMobileDeviceRename(String deviceId, int deviceIndex, String name);

    void requestMobileDeviceSettings(String deviceId, int mask, int vKeys);

    void requestMobileDeviceVersions(String deviceId, int offset, int limit);

    void requestModifySceneTriggerFlags(String deviceId, int sceneId, int triggerId, boolean enabled);

    /**
     * Requested during sync only for Alder WTP panels.
     */
    void requestPanelAudioVolumes(String deviceId);

    /**
     * Besides the sync, the BAT Mini runner calls this every 180 seconds from the scheduled
     * executor's thread. Implementations may therefore be entered from more than one thread.
     */
    void requestPanelDefinition(String deviceId);

    /**
     * Requested during sync for Alder WTP and Connect Flex panels.
     */
    void requestPanelLedBrightness(String deviceId);

    /**
     * Requested during sync for every type except SIMON_CONNECT.
     */
    void requestPanelName(String deviceId);

    /**
     * The sync uses this only for types outside BAT Mini and the new Helix family, whose status
     * comes from requestSystemStatus instead.
     */
    void requestPanelStatus(String deviceId);

    void requestPartitionArmingLevelEnableUpdate(String deviceId, int partition, JSONObject jsonPartitionArming);

    void requestPartitionStatus(String deviceId, int partition);

    void requestPrimaryWifiCredentials(String deviceId);

    void requestSecondaryWifiCredentials(String deviceId);

    void requestSensorReset(String deviceId, int partition, JSONArray jsonSensorNumbers);

    void requestSetArmingLevel(String deviceId, ArmingLevel armingLevel, boolean downgrade, boolean force, int partition);

    void requestSetEntryDelay(String deviceId, int delayTime);

    void requestSetExitDelay(String deviceId, int delayTime);

    void requestSetGlobalChime(String deviceId, boolean enabled);

    void requestSetPanelAudioVolumes(String deviceId, JSONObject jsonAlarmOnboardVolume);

    void requestSetPanelLedBrightness(String deviceId, int screenBrightness);

    void requestSetPanelName(String deviceId, String name);

    /**
     * The variant taking a partition number; the next overload takes a PIN string and no
     * partition.
     */
    void requestSetPartitionArmingLevel(String deviceId, ArmingLevel armingLevel, boolean downgrade, boolean forceArm, boolean bypassFaults, boolean instantArming, int partition, JSONArray jsonZones);

    void requestSetPartitionArmingLevelWithPin(String deviceId, ArmingLevel armingLevel, boolean downgrade, boolean forceArm, boolean bypassFaults, boolean instantArming, String pinAscii, JSONArray jsonZones);

    void requestSetPartitionChimeMode(String deviceId, int partition, boolean mute, int mode);

    void requestSetPartitionName(String deviceId, int partition, String name);

    void requestSetPartitionUserConfiguration(String deviceId, int partition, int userId, JSONObject jsonPartitionAccess);

    void requestSetUserConfigurationGlobal(String deviceId, int userId, String name, JSONArray jsonPartitionIds, int rights, String pinAscii);

    void requestSetupMode(String deviceId, boolean enable);

    void requestSilenceEntryExitBeeps(String deviceId);

    void requestSilencePartitionTroubleBeeps(String deviceId, int partition, int troubleGroupMask);

    void requestSilenceTroubleBeeps(String deviceId, int troubleGroupMask);

    void requestSoftReset(String deviceId);

    void requestStatusVersion(String deviceId);

    /**
     * Requested during sync only for BAT Mini and the new Helix family.
     */
    void requestSystemStatus(String deviceId);

    /**
     * Requested during sync for every type except BAT Mini, which gets the repeating panel
     * definition task instead.
     */
    void requestTimezoneOffset(String deviceId);

    void requestTimezoneOffsetUpdate(String deviceId, int timezoneOffset, boolean useDayLightSaving);

    void requestTouchpadRename(String deviceId, int deviceIndex, String name);

    /**
     * The only request taking a DeviceType ahead of the device id. The keys are varargs, so a call
     * may pass none.
     */
    void requestVirtualKeypadInput(DeviceType deviceType, String deviceId, VirtualKeyStroke... keys);

    void requestVirtualKeypadOutput(String deviceId);

    void requestVirtualKeypadOutputEnable(String deviceId, boolean enable);

    void requestZoneBypass(String deviceId, int zoneId, boolean bypass, int partition);

    /**
     * This overload names a partition, while the next one passes a PIN string instead.
     */
    void requestZoneBypassNew(String deviceId, int zoneId, boolean bypass, int partition);

    void requestZoneBypassNew(String deviceId, int zoneId, boolean bypass, String pinAscii);

    void requestZoneOptionsUpdate(String deviceId, int zoneId, JSONObject jsonZone);

    void requestZoneRename(String deviceId, int zoneId, String name);

    void requestZwaveAddDevice(String deviceId);

    void requestZwaveBasicGetState(String deviceId, int nodeId);

    void requestZwaveBatteryLevelState(String deviceId, int nodeId);

    void requestZwaveBoardReset(String deviceId, boolean enable);

    void requestZwaveCancelOperation(String deviceId);

    void requestZwaveCheckLastOnlineStatus(String deviceId, int nodeId);

    void requestZwaveCheckOnlineStatus(String deviceId, int nodeId);

    void requestZwaveCommandClassVersion(String deviceId, int nodeId, String commandClass);

    void requestZwaveCommandClasses(String deviceId, int nodeId);

    void requestZwaveDeviceNames(String deviceId, int offset, int limit);

    void requestZwaveDoorLockLog(String deviceId, int nodeId, int mask);

    void requestZwaveDoorLockLogMaxCount(String deviceId, int nodeId);

    void requestZwaveDoorLockMode(String deviceId, int nodeId);

    void requestZwaveDoorLockModeChange(String deviceId, int nodeId, boolean unlock);

    void requestZwaveDoorLockUserCode(String deviceId, int nodeId, int userCode);

    void requestZwaveDoorLockUserCodeAdd(String deviceId, int nodeId, int userCode, String code);

    void requestZwaveDoorLockUserCodeDelete(String deviceId, int nodeId, int userCode);

    void requestZwaveDoorLockUserCodeEdit(String deviceId, int nodeId, int userCode, String code);

    void requestZwaveDoorLockUserMaxCount(String deviceId, int nodeId);

    /**
     * Called first by CommPath's Z-Wave step, before requestZwaveNodes.
     */
    void requestZwaveDsk(String deviceId);

    void requestZwaveEventsSupported(String deviceId, int nodeId);

    void requestZwaveGarageDoorState(String deviceId, int nodeId);

    void requestZwaveGarageDoorStateChange(String deviceId, int nodeId, boolean open);

    void requestZwaveLearnNetworkClassic(String deviceId);

    void requestZwaveLearnNetworkExclude(String deviceId);

    void requestZwaveLearnNetworkInclude(String deviceId);

    void requestZwaveMultiChannelCommand(String deviceId, int nodeId, int endpoint, String command, JSONObject jsonArgOut);

    void requestZwaveMultiChannelEndpointsCount(String deviceId, int nodeId);

    void requestZwaveMultiChannelFindAllEndpoints(String deviceId, int nodeId);

    void requestZwaveMultiChannelGetCapabilities(String deviceId, int nodeId, int endpoint);

    /**
     * Second request of CommPath's Z-Wave step, sent after the DSK request and the spacing pause.
     */
    void requestZwaveNodes(String deviceId);

    void requestZwaveNotificationsSupported(String deviceId, int nodeId);

    void requestZwaveOptimizeNetwork(String deviceId);

    void requestZwaveOptimizeNode(String deviceId, int nodeId);

    void requestZwavePowerLevel(String deviceId, int nodeId);

    void requestZwaveRemoveDevice(String deviceId);

    void requestZwaveRemoveFailedDevice(String deviceId, int nodeId);

    void requestZwaveRenameDevice(String deviceId, int nodeId, String name);

    void requestZwaveReplaceFailedNode(String deviceId, int nodeId);

    void requestZwaveSensorBinaryReading(String deviceId, int nodeId);

    void requestZwaveSensorBinaryReading(String deviceId, int nodeId, SensorType sensorType);

    void requestZwaveSensorBinarySupportedSensors(String deviceId, int nodeId);

    void requestZwaveSensorMultilevelReading(String deviceId, int nodeId);

    void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType);

    /**
     * The most specific of three reading overloads, taking both a sensor type and a scale.
     */
    void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType, SensorScale scaleType);

    void requestZwaveSensorMultilevelSupportedScales(String deviceId, int nodeId, SensorType sensorType);

    void requestZwaveSensorMultilevelSupportedSensors(String deviceId, int nodeId);

    void requestZwaveSwitchBinaryState(String deviceId, int nodeId);

    void requestZwaveSwitchBinaryStateChange(String deviceId, int nodeId, boolean on);

    void requestZwaveSwitchColor(String deviceId, int nodeId, ColorComponent colorComponent);

    void requestZwaveSwitchColorChange(String deviceId, int nodeId, JSONObject jsonColor);

    void requestZwaveSwitchColorSupported(String deviceId, int nodeId);

    void requestZwaveSwitchMultilevelState(String deviceId, int nodeId);

    void requestZwaveSwitchMultilevelStateChange(String deviceId, int nodeId, int level);

    void requestZwaveThermostatCurrentAirTemp(String deviceId, int nodeId);

    void requestZwaveThermostatFanMode(String deviceId, int nodeId);

    void requestZwaveThermostatFanModeChange(String deviceId, int nodeId, ThermostatFanMode thermostatFanMode);

    void requestZwaveThermostatFanModeSupported(String deviceId, int nodeId);

    void requestZwaveThermostatFanState(String deviceId, int nodeId);

    void requestZwaveThermostatMode(String deviceId, int nodeId);

    void requestZwaveThermostatModeChange(String deviceId, int nodeId, ThermostatMode thermostatMode);

    void requestZwaveThermostatModeSupported(String deviceId, int nodeId);

    void requestZwaveThermostatOperatingState(String deviceId, int nodeId);

    void requestZwaveThermostatSetpoint(String deviceId, int nodeId, ThermostatSetpointType thermostatSetpointType);

    /**
     * The temperature is paired with a TemperatureScale, so its value is read in that scale.
     */
    void requestZwaveThermostatSetpointChange(String deviceId, int nodeId, ThermostatSetpointType thermostatSetpointType, double temperature, TemperatureScale temperatureScale);

    void requestZwaveThermostatSetpointSupported(String deviceId, int nodeId);

    void requestZwaveTimeOffset(String deviceId, int nodeId);

    void requestZwaveTimeOffsetSync(String deviceId, int nodeId);

    void requestZwaveTimeParameters(String deviceId, int nodeId);

    void requestZwaveTimeParametersSync(String deviceId, int nodeId);

}
