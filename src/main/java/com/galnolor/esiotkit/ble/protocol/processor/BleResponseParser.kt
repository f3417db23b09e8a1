/*
 * Turns a decoded response (function type, command code and payload) into a BleResponse that
 * carries a response code and, for known commands, a typed data object. parse picks that object
 * through getCommonResultData for function type 1 or getIotResultData for function type 2, and any
 * other type gets no data object. It builds the response around the object and then has the object
 * fill itself from the whole payload. Command codes that neither table knows map to
 * emptyBleBaseData.
 */
package com.galnolor.esiotkit.ble.protocol.processor

import com.galnolor.esiotkit.ble.protocol.entity.BaseBleData
import com.galnolor.esiotkit.ble.protocol.entity.emptyBleBaseData
import com.galnolor.esiotkit.ble.protocol.entity.receive.BleCapacityData
import com.galnolor.esiotkit.ble.protocol.entity.receive.BleConnectData
import com.galnolor.esiotkit.ble.protocol.entity.receive.BleResponse
import com.galnolor.esiotkit.ble.protocol.entity.receive.BleVerifyIdentifyData
import com.galnolor.esiotkit.ble.protocol.entity.receive.DeviceInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkAssistRatioInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkBatterInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkBatterNotifyInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkBikeSettingInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkBikeStatusInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkBodyInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkCyclingInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkDashboardInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkFirmwareInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkKeyInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkLightInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkMovementNotifyInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkMovementStatus
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkPasswordInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkSnInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkSoundInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkVersionInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkWifiOtaResult
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkWorkModeInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.EbkWrongMessageInfo
import com.galnolor.esiotkit.ble.protocol.entity.receive.OtaOperationData
import com.galnolor.esiotkit.ble.protocol.entity.receive.OtaSendResponseData
import com.galnolor.esiotkit.ble.protocol.entity.receive.OtaStatusData
import com.galnolor.esiotkit.ble.utils.byteToInt

/**
 * @description: ble回调结果解析器，处理响应的参数内容、通用解析
 */
object BleResponseParser {

    /**
     * With an empty payload, the caller's responseCode is kept and the data is null. Otherwise the
     * first payload byte replaces responseCode.
     */
    fun parse(
        functionType: Byte, cmdCode: Int, payload: ByteArray, responseCode: Int, sn: String,
        versionCode: Byte, encrypt: Boolean
    ): BleResponse<BaseBleData> {
        var parsedResponseCode = responseCode
        var resultData: BaseBleData? = null
        if (payload.isNotEmpty()) {
            parsedResponseCode = payload[0].byteToInt()
            // Example: functionType 1, cmdCode 1 and payload [0x00, 0xa1, 0x01, 0x05] give
            // response code 0 and a BleConnectData. That object then parses the same four bytes.
            resultData = when (functionType) {
                1.toByte() -> getCommonResultData(cmdCode)
                2.toByte() -> getIotResultData(cmdCode)
                else -> null
            }
        }
        // The data object goes into the response before it is parsed, so it is filled in place
        // after construction.
        val response: BleResponse<BaseBleData> =
            BleResponse(parsedResponseCode, sn, functionType, cmdCode, resultData)
        // A payload that holds only the response-code byte is not parsed, so the data object keeps
        // its initial state. Larger payloads are passed whole, byte 0 included.
        if (payload.size > 1) {
            resultData?.parse(payload)
        }
        return response
    }

    /**
     * Function type 1 table. Codes 3 and 5 both produce BleCapacityData, and unlisted codes give
     * emptyBleBaseData, which is still handed the payload to parse.
     */
    private fun getCommonResultData(cmdCode: Int): BaseBleData {
        return when (cmdCode) {
            1 -> BleConnectData()
            41 ->
                DeviceInfo()
            3 ->
                BleCapacityData()
            34 ->
                BleVerifyIdentifyData()
            44 ->
                OtaStatusData()
            45 ->
                OtaOperationData()
            46 ->
                OtaSendResponseData()
            5 ->
                BleCapacityData()
            else -> emptyBleBaseData
        }
    }

    /**
     * Function type 2 table. Several code pairs share one class (150/153, 162/165, 166/169,
     * 170/173, 181/184, 197/198), so the class alone does not tell which command arrived; the
     * command code in the response does.
     */
    private fun getIotResultData(cmdCode: Int): BaseBleData {
        return when (cmdCode) {
            150, 153 ->
                EbkWorkModeInfo()
            154 ->
                EbkMovementStatus()
            177 ->
                EbkKeyInfo()
            188 ->
                EbkPasswordInfo()
            190 ->
                EbkBikeSettingInfo()
            209 ->
                EbkFirmwareInfo()
            212 ->
                EbkWifiOtaResult()
            157 ->
                EbkMovementNotifyInfo()

            161 ->
                EbkBatterNotifyInfo()
            158 ->
                EbkBatterInfo()
            162,
            165 ->
                EbkLightInfo()
            166,
            169 ->
                EbkSoundInfo()

            170,
            173 ->
                EbkBodyInfo()
            174 ->
             EbkDashboardInfo()
            180 ->
                EbkWrongMessageInfo()
            181,
            184 ->
                 EbkCyclingInfo()
            185 ->
                EbkVersionInfo()
            193 ->
                 EbkSnInfo()
            194 -> EbkAssistRatioInfo()
            197, 198 ->
                 EbkBikeStatusInfo()
            else -> emptyBleBaseData
        }
    }
}
