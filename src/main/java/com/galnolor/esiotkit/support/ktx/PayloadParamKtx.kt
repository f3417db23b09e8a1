/*
 * Adds read and write helpers for the keys of a string-keyed payload map, such as device serials,
 * record IDs, dates, the nested payload and an internal "used" marker. Most getters hand off to
 * getString, getLong and getMap. The list and integer getters catch conversion failures and return
 * an empty list or 0. The has* checks also test the parsed value, so a present but empty serial or
 * a record ID of 0 counts as absent.
 */
package com.galnolor.esiotkit.support.ktx

import com.galnolor.esiotkit.support.json.jsonToMap
import java.util.concurrent.CancellationException

/**
 * 扩展方法
 */

internal val Map<String, Any?>.hasHouseId: Boolean
    get() = containsKey("house_id")


/**
 * True only when "device_sn" exists and reads as a non-empty string.
 */
internal val Map<String, Any>.hasStationSn: Boolean
    get() = containsKey("device_sn") && stationSn.isNotEmpty()


/**
 * A record ID of 0 or below counts as missing even if the key is present.
 */
internal val Map<String, Any>.hasRecordId: Boolean
    get() = containsKey("record_id") && recordId > 0


internal val Map<String, Any>.hasStationSnList: Boolean
    get() = containsKey("device_sns") && stationSnList.isNotEmpty()


internal val Map<String, Any>.stationSn: String
    get() {
        return getString("device_sn")
    }




internal val Map<String, Any>.stationSnList: List<String>
    get() = try {
        (this["device_sns"] as List<String?>).filterNotNull()
    } catch (e: Exception) {
        listOf()
    }


internal val Map<String, Any>.deviceSn: String
    get() {
        return getString("device_sn")
    }

internal val Map<String, Any>.day: String?
    get() {
        // When "day" is absent this reads "date" instead, and the date getter below does the
        // mirror fallback.
        if (!containsKey("day")) {
            return getString("date").toDay()
        }
        return getString("day").toDay()
    }

internal val Map<String, Any>.date: String?
    get() {
        if (!containsKey("date")) {
            return getString("day").toDate()
        }
        return getString("date").toDate()
    }


// Cancellation is rethrown; any other failure yields an empty list
internal val Map<String, Any>.detectionTypeList: List<Int>
    get() = try {
        val list = try {
            (this["detection_type"] as List<Number?>).filterNotNull()
        } catch (e: Exception) {
            emptyList()
        }
        Result.success(list.map { it.toInt() })
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(e)
    }.getOrElse {  emptyList() }


internal val Map<String, Any>.personId: Int
    get() = try {
        // A missing key or a failed conversion gives 0.
        this["person_id"]?.toIntSafety() ?: 0;
    } catch (e: Exception) {
        0;
    }

internal val Map<String, Any>.recordId: Long
    get() {
        return getLong("record_id")
    }

internal val Map<String, Any>.cropId: Long
    get() {
        return getLong("crop_id")
    }

internal val Map<String, Any>.pictureId: Long
    get() {
        return getLong("picture_id")
    }

internal val Map<String, Any>.startTime: String
    get() {
        return getString("start_time")
    }

internal val Map<String, Any>.data: MutableMap<String, Any>
    get() {
        return getMap("data")
    }
internal val Map<String, Any>.payload: MutableMap<String, Any>
    get() {
        return getMap("payload")
    }
internal fun Map<String, Any>.setPayload(value: Map<String, Any>) {
    (this as? MutableMap<String, Any>)?.put("payload", value)
}

internal val Map<String, Any>.payloadFromString: MutableMap<String, Any>
    get() {
        // The "payload" value is read as a JSON string and parsed into a map, unlike payload
        // above, which reads an existing map.
        return getString("payload").jsonToMap()
    }

internal val Map<String, Any?>.used: Boolean
    get() {
        return try {
            // The flag is true only when "used_inner" converts to exactly 1, and a missing key
            // counts as 0, so it is false.
            this["used_inner"]?.toIntSafety() ?: 0
        } catch (e: Exception) {
            0
        } == 1;
    }

internal fun MutableMap<String, Any>.setUsed() {
    // This writes the value that makes used read true.
    put("used_inner", 1)
}
