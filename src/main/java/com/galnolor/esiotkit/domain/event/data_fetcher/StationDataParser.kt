/*
 * Turns a station's combined database query response into a StationDbDataModel and normalizes its
 * record times. parseDBData is the entry point. It decodes each JSON element of the response into
 * per-table lists, runs a series of in-place steps on the resulting model, and finishes with
 * correctTime. correctTime stamps millisecond timestamps onto records, crop pictures and
 * cross-mirror entries. Time-zone state lives in atomic fields that persist between calls on the
 * same instance, so a record without its own zone is read in the zone seen last. Decoding and
 * time-correction failures are logged rather than thrown, while coroutine cancellation is
 * rethrown.
 */
package com.galnolor.esiotkit.domain.event.data_fetcher

import com.galnolor.esiotkit.core.entities.event.CropPictureModel
import com.galnolor.esiotkit.core.entities.event.CrossMirrorInfoModel
import com.galnolor.esiotkit.core.entities.event.FaceFeatureInfoModel
import com.galnolor.esiotkit.core.entities.event.HistoryRecordModel
import com.galnolor.esiotkit.core.entities.event.PersonBasicInfoModel
import com.galnolor.esiotkit.core.entities.event.ReidFeatureInfoModel
import com.galnolor.esiotkit.domain.repository.DeviceRepository
import com.galnolor.esiotkit.domain.repository.HistoryRepository
import com.galnolor.esiotkit.support.di.koin
import com.galnolor.esiotkit.support.json.KJson
import com.galnolor.esiotkit.support.log.dataLogger
import com.galnolor.esiotkit.support.utils.DateUtil

import java.util.concurrent.CancellationException

import kotlinx.atomicfu.atomic
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

import org.koin.core.annotation.Factory

/**
 * Koin's Factory annotation gives each injection a fresh instance, so the cached time-zone fields
 * below are shared only by calls made on one instance.
 */
@Factory
class StationDataParser(
    private val deviceRepository: DeviceRepository
) {
    /**
     * Holds the system zone from construction or from the last detected change; when the current
     * system default differs from it, the station's stored history is deleted and this value is
     * replaced.
     */
    private val cachedSystemTimeZone = atomic(TimeZone.currentSystemDefault())
    /**
     * Offset string of the record zone in use, compared against each record's time_zone. For
     * example, a system offset printed as "+08:00" is stored as "+0800" after the colon is
     * removed.
     */
    private val currentRecordTimeZoneString = atomic(
        TimeZone.currentSystemDefault().offsetAt(Clock.System.now()).toString()
            .replace(":", "")
    )
    /**
     * Zone used to interpret record time strings; it starts as the system default and is replaced
     * through DateUtil.getTimeZoneOfRecord whenever a record carries a different non-empty offset
     * string.
     */
    private val currentRecordTimeZone = atomic(TimeZone.currentSystemDefault())

    /**
     * The model is fully decoded before the following steps mutate it in place, and correctTime
     * runs last, so it converts the records as the earlier steps left them. The same mutated
     * object is returned.
     */
    suspend fun parseDBData(
        sn: String,
        response: DeviceDbResponseModel
    ): StationDbDataModel {
        val dataObj = parseToStationDbDataModel(sn, response.data)
        updateGoHomeEventTime(dataObj)
        injectDetectionType(dataObj.recordList, dataObj.recordPictureList)
        injectName(dataObj.recordList, deviceRepository.getSubDevicesBy(sn))
        injectPersonFace(dataObj)
        correctTime(dataObj)
        return dataObj
    }

    /**
     * Builds the model from a JSON array in which each element names a table and carries its rows
     * as payload. Input that is not a JsonArray returns a model with only the serial number set
     * and nothing decoded into it.
     */
    private fun parseToStationDbDataModel(
        stationSn: String,
        data: JsonElement
    ): StationDbDataModel {
        val stationDbData = StationDbDataModel(stationSn)
        if (data is JsonArray) {
            data.forEach { res ->
                // like runCatching, but cancellation is passed on
                val result = try {
                    // Only this envelope decode is guarded: a malformed element is logged and
                    // skipped, and the remaining elements still run. The payload decodes in the
                    // branches below sit outside this try.
                    Result.success(KJson.decodeFromJsonElement<CombineQueryDataModel>(res))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Result.failure(e)
                }
                result.onFailure { e ->
                    dataLogger.e(
                        "EventSourceUseCase/parseToStationDbDataModel/tryRun/onFailure, sn:$stationSn, exception:${e.stackTraceToString()}"
                    )
                }.getOrNull()?.let { combineQueryDataModel ->
                    stationDbData.tableName.add(combineQueryDataModel.table_name)
                    // Every decoded table name is recorded above, including names with no branch
                    // here, whose payload is then ignored. For the plain tables, a later element
                    // with the same name replaces the earlier list, while the three person-keyed
                    // tables further down accumulate across elements.
                    when (combineQueryDataModel.table_name) {
                        "history_record_info" -> {
                            stationDbData.recordList = KJson.decodeFromString(
                                combineQueryDataModel.payload.toString()
                            )
                        }

                        "record_crop_picture_info" -> {
                            stationDbData.recordPictureList = KJson.decodeFromString(
                                combineQueryDataModel.payload.toString()
                            )
                            // Every row of the newly assigned list is stamped with the station
                            // serial; the branches below follow the same pattern.
                            stationDbData.recordPictureList.forEach {
                                it.station_sn = stationSn
                            }
                        }

                        "person_attribute_det_info" -> {
                            stationDbData.personAttributeDetInfoList = KJson.decodeFromString(
                                combineQueryDataModel.payload.toString()
                            )
                            stationDbData.personAttributeDetInfoList.forEach {
                                it.station_sn = stationSn
                            }
                        }

                        "obj_detection_info" -> {
                            stationDbData.objDetectionList = KJson.decodeFromString(
                                combineQueryDataModel.payload.toString()
                            )
                            stationDbData.objDetectionList.forEach {
                                it.station_sn = stationSn
                            }
                        }

                        "car_attribute_det_info" -> {
                            stationDbData.carAttributeDetInfoList = KJson.decodeFromString(
                                combineQueryDataModel.payload.toString()
                            )
                            stationDbData.carAttributeDetInfoList.forEach {
                                it.station_sn = stationSn
                            }
                        }

                        "cross_mirror_relation_info" -> {
                            stationDbData.crossMirrorList = KJson.decodeFromString(
                                combineQueryDataModel.payload.toString()
                            )
                            stationDbData.crossMirrorList.forEach {
                                it.station_sn = stationSn
                            }
                        }

                        "reid_feature_info" -> {
                            val tempList = KJson.decodeFromString<List<ReidFeatureInfoModel>>(
                                combineQueryDataModel.payload.toString()
                            )
                                .filter {
                                    // Drops incoming rows whose person_id already appears in the
                                    // list from an earlier element. Rows within one payload are
                                    // not compared with each other, so duplicates there both
                                    // survive. For example, existing ids [1] and incoming [1, 2,
                                    // 2] append [2, 2].
                                    stationDbData.reidFeatureList.none { existing ->
                                        existing.person_id == it.person_id
                                    }
                                }
                            stationDbData.reidFeatureList += tempList
                            // This loop re-stamps every row in the list, including rows appended
                            // by earlier elements, not only the new ones.
                            stationDbData.reidFeatureList.forEach {
                                it.station_sn = stationSn
                            }
                        }

                        "face_feature_info" -> {
                            val tempList = KJson.decodeFromString<List<FaceFeatureInfoModel>>(
                                combineQueryDataModel.payload.toString()
                            )
                                .filter {
                                    stationDbData.faceList.none { existing ->
                                        existing.person_id == it.person_id
                                    }
                                }
                            stationDbData.faceList += tempList
                            stationDbData.faceList.forEach {
                                it.station_sn = stationSn
                            }
                        }

                        "person_basic_info" -> {
                            val tempList =
                                KJson.decodeFromString<List<PersonBasicInfoModel>>(
                                    combineQueryDataModel.payload.toString()
                                )
                                    .filter {
                                        stationDbData.personList.none { existing ->
                                            existing.person_id == it.person_id
                                        }
                                    }
                            stationDbData.personList += tempList
                            stationDbData.personList.forEach {
                                it.station_sn = stationSn
                            }
                        }
                    }
                }
            }
        }
        return stationDbData
    }

    /**
     * The whole correction runs inside one try. Any exception is logged and swallowed, so records
     * after the failing one are left unconverted. Cancellation is still rethrown.
     */
    private suspend fun correctTime(stationDbData: StationDbDataModel) {
        // like runCatching, but cancellation is passed on
        val result = try {
            val systemTimeZone = TimeZone.currentSystemDefault()
            // Because the comparison is against the cached zone, the first call deletes history
            // only if the system zone changed after the instance was created.
            if (cachedSystemTimeZone.value != systemTimeZone) {
                cachedSystemTimeZone.value = systemTimeZone
                // system time zone changed: clear the cached history of this station
                koin.get<HistoryRepository>().deleteByStationSn(stationDbData.stationSn)
            }

            // Grouping by record_id lets each record fetch its pictures and cross-mirror entries
            // with one map lookup instead of scanning both lists per record.
            val crossMirrorMap = stationDbData.crossMirrorList.groupBy { crossMirror ->
                crossMirror.record_id
            }
            val pictureMap = stationDbData.recordPictureList.groupBy { picture ->
                picture.record_id
            }
            // Records are processed in list order and the zone carries forward. A record with an
            // empty time_zone is read in whatever zone the previous record, or a previous call,
            // set. The zone is resolved again only when the offset string changes.
            stationDbData.recordList.forEach { historyRecord ->
                if (historyRecord.time_zone.isNotEmpty() && historyRecord.time_zone != currentRecordTimeZoneString.value) {
                    currentRecordTimeZoneString.value = historyRecord.time_zone
                    currentRecordTimeZone.value = DateUtil.getTimeZoneOfRecord(
                        currentRecordTimeZoneString.value
                    )
                }

                // convert time strings to UTC timestamps
                convertTimeToUTCTimestamp(historyRecord, currentRecordTimeZone.value, pictureMap, crossMirrorMap)
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        result.onFailure {
            dataLogger.e("EventSourceUseCase/correctTime/exception: ${it.stackTraceToString()}")
        }
    }

    /**
     * Converts the record's time strings from the record's time zone to [systemTimeZone].
     */
    @Suppress("unused")
    private fun convertTimeToLocalTimeZone(
        record: HistoryRecordModel, systemTimeZone: TimeZone,
        pictureMap: Map<Long, List<CropPictureModel>>,
        crossMirrorMap: Map<Long, List<CrossMirrorInfoModel>>
    ) {
        // Rewrites the time strings themselves, shifting them from currentRecordTimeZone to the
        // given zone, instead of filling millisecond fields. The empty and zero-date checks below
        // match those in convertTimeToUTCTimestamp.
        record.start_time = DateUtil.getLocalDateTime(
            record.start_time,
            currentRecordTimeZone.value,
            systemTimeZone
        )
        record.end_time = DateUtil.getLocalDateTime(
            record.end_time,
            currentRecordTimeZone.value,
            systemTimeZone
        )

        // handle all slice collections
        // picture
        pictureMap[record.record_id]?.forEach { picture ->
            // If the time takes the default value, replace it with the start_time
            if (picture.update_time.isNotEmpty())
                picture.update_time = DateUtil.getLocalDateTime(
                    picture.update_time,
                    currentRecordTimeZone.value,
                    systemTimeZone
                )
            // The record's start_time was already shifted above, so a picture that falls back to
            // it ends up in the target zone as well.
            if (picture.start_time.isEmpty() || picture.start_time == "0000-00-00 00:00:00")
                picture.start_time = record.start_time
        }
        // crossMirror
        crossMirrorMap[record.record_id]?.forEach { mirror ->
            if (mirror.end_time != "0000-00-00 00:00:00" &&
                mirror.end_time.isNotEmpty()
            )
                mirror.end_time = DateUtil.getLocalDateTime(
                    mirror.end_time,
                    currentRecordTimeZone.value,
                    systemTimeZone
                )
            if (mirror.start_time != "0000-00-00 00:00:00" &&
                mirror.start_time.isNotEmpty()
            )
                mirror.start_time = DateUtil.getLocalDateTime(
                    mirror.start_time,
                    currentRecordTimeZone.value,
                    systemTimeZone
                )
            if (mirror.update_time != "0000-00-00 00:00:00" &&
                mirror.update_time.isNotEmpty()
            )
                mirror.update_time = DateUtil.getLocalDateTime(
                    mirror.update_time,
                    currentRecordTimeZone.value,
                    systemTimeZone
                )
        }
    }

    /**
     * correctTime passes the record's zone here, so each time string is read as local time in that
     * zone and converted to epoch milliseconds. Apart from a picture's start_time fallback, only
     * the millis fields are written.
     */
    private fun convertTimeToUTCTimestamp(
        record: HistoryRecordModel, systemTimeZone: TimeZone,
        pictureMap: Map<Long, List<CropPictureModel>>,
        crossMirrorMap: Map<Long, List<CrossMirrorInfoModel>>
    ) {
        record.start_time_millis = DateUtil.dateTimeStringToTimeMillis(record.start_time, systemTimeZone)
        record.end_time_millis = DateUtil.dateTimeStringToTimeMillis(record.end_time, systemTimeZone)

        // handle all slice collections
        // picture
        pictureMap[record.record_id]?.forEach { picture ->
            // If the time takes the default value, replace it with the start_time
            if (picture.update_time.isNotEmpty())
                // Unlike the mirror checks below, a picture's update_time is converted whenever it
                // is non-empty, even when it equals the zero date.
                picture.update_time_millis = DateUtil.dateTimeStringToTimeMillis(picture.update_time, systemTimeZone)
            // Pictures get a millis value only for update_time; start_time is filled in as a
            // string and is not converted here.
            if (picture.start_time.isEmpty() || picture.start_time == "0000-00-00 00:00:00")
                picture.start_time = record.start_time
        }
        // crossMirror
        crossMirrorMap[record.record_id]?.forEach { mirror ->
            if (mirror.end_time != "0000-00-00 00:00:00" &&
                mirror.end_time.isNotEmpty()
            )
                // A mirror time that is empty or equals the zero date leaves its millis field
                // untouched, so the field keeps whatever value it held before.
                mirror.end_time_millis = DateUtil.dateTimeStringToTimeMillis(mirror.end_time, systemTimeZone)
            if (mirror.start_time != "0000-00-00 00:00:00" &&
                mirror.start_time.isNotEmpty()
            )
                mirror.start_time_millis = DateUtil.dateTimeStringToTimeMillis(mirror.start_time, systemTimeZone)
            if (mirror.update_time != "0000-00-00 00:00:00" &&
                mirror.update_time.isNotEmpty()
            )
                mirror.update_time_millis = DateUtil.dateTimeStringToTimeMillis(mirror.update_time, systemTimeZone)
        }
    }

    /**
     * Carries a numeric code and a string map; the message is rebuilt from both each time it is
     * read.
     */
    class FetchEventException(
        val code: Int, val payload: Map<String, String>
    ) : Exception() {
        override val message
            get() = "Fetch event error, code:$code, payload:$payload"
    }
}
