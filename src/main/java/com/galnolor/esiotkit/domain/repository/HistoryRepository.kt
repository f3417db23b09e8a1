/*
 * Keeps a station's locally stored event history: records, crop pictures, cross-mirror entries and
 * the attribute, feature, person and detection tables tied to them. A single Koin singleton holds
 * one DAO per table plus StationDb, and most calls switch to ioDispatcher before touching them.
 * Saving goes through historyRecordDao extension calls that receive every DAO. Deleting fans out
 * per table: by station, by record ids, by time or id range, or by trimming one day down to the
 * ids in an EventIdHolder. A remote deleteEvents call must return code 0 before the matching local
 * rows are removed.
 */
package com.galnolor.esiotkit.domain.repository

import com.galnolor.esiotkit.core.entities.event.CropPictureModel
import com.galnolor.esiotkit.core.entities.event.CrossMirrorInfoModel
import com.galnolor.esiotkit.core.entities.event.HistoryRecordModel
import com.galnolor.esiotkit.data.database.StationDb
import com.galnolor.esiotkit.data.database.dao.CarAttributeDetDao
import com.galnolor.esiotkit.data.database.dao.CrossMirrorDao
import com.galnolor.esiotkit.data.database.dao.FaceFeatureDao
import com.galnolor.esiotkit.data.database.dao.HistoryRecordDao
import com.galnolor.esiotkit.data.database.dao.ObjDetectionDao
import com.galnolor.esiotkit.data.database.dao.PersonAttributeDetDao
import com.galnolor.esiotkit.data.database.dao.PersonBasicInfoDao
import com.galnolor.esiotkit.data.database.dao.RecordCropPictureDao
import com.galnolor.esiotkit.data.database.dao.ReidFeatureDao
import com.galnolor.esiotkit.database.RecordCropPictureInfo
import com.galnolor.esiotkit.domain.event.data_fetcher.EventFetcherManager
import com.galnolor.esiotkit.domain.event.data_fetcher.EventIdHolder
import com.galnolor.esiotkit.domain.event.data_fetcher.StationDbDataModel
import com.galnolor.esiotkit.domain.event.data_fetcher.deleteEvents
import com.galnolor.esiotkit.p2p.request.KmmP2pResponse
import com.galnolor.esiotkit.support.ioDispatcher
import com.galnolor.esiotkit.support.json.kJson
import com.galnolor.esiotkit.support.ktx.toDate
import com.galnolor.esiotkit.support.ktx.toDateEnd
import com.galnolor.esiotkit.support.ktx.toDateStart
import com.galnolor.esiotkit.support.log.dataLogger
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import org.koin.core.annotation.Singleton

@Singleton
class HistoryRepository(
    private val historyRecordDao: HistoryRecordDao,
    private val cropPictureDao: RecordCropPictureDao,
    private val faceFeatureDao: FaceFeatureDao,
    private val personDao: PersonBasicInfoDao,
    private val crossMirrorDao: CrossMirrorDao,
    private val carAttributeDetDao: CarAttributeDetDao,
    private val reidFeatureDao: ReidFeatureDao,
    private val personAttributeDetDao: PersonAttributeDetDao,
    private val objDetectionDao: ObjDetectionDao,
    private val db: StationDb,
    private val deviceRepository: DeviceRepository,
) {

    fun fetchEvents(stationSn: String, date: String) {
        EventFetcherManager.fetch(stationSn, date)
    }

    /**
     * Asks the station to delete the events first. Only on code 0 are the same ids removed
     * locally, through deleteByRecordIds, before the response is returned. On any other code,
     * local data is left untouched and the response is returned unchanged.
     */
    suspend fun deleteEventsBy(stationSn: String, ids: List<Long>): KmmP2pResponse {
        val response = deleteEvents(stationSn, ids)
        return when(response.code) {
            0 -> {
                // Read the payload as Unit; Map and String payloads must not be null
                when (Unit::class.qualifiedName) {
                    Unit::class.qualifiedName -> {}
                    Map::class.qualifiedName -> response.data as Unit
                    String::class.qualifiedName -> response.dataString as Unit
                    else -> {
                        val dataString = response.dataString
                        val json = if (!dataString.startsWith("{") && !dataString.startsWith("[")) "{}" else dataString
                        kJson.decodeFromString<Unit>(json)
                    }
                }
                deleteByRecordIds(stationSn, ids)
                response
            }
            else -> {
                return response
            }
        }
    }

    /**
     * Hands every DAO to the historyRecordDao extension so one call can write a record and its
     * linked rows. preStartTime, startId and endId are passed through unchanged; startId and endId
     * default to -1.
     */
    suspend fun saveHistoryToDb(
        data: StationDbDataModel,
        preStartTime: String,
        startId: Long = -1L,
        endId: Long = -1L,
    ): Result<Unit> = withContext(ioDispatcher) {
        historyRecordDao.saveHistoryToDb(
            data,
            preStartTime,
            startId,
            endId,
            historyRecordDao,
            cropPictureDao,
            faceFeatureDao,
            personDao,
            reidFeatureDao,
            crossMirrorDao,
            carAttributeDetDao,
            personAttributeDetDao,
            objDetectionDao
        )
    }

    /**
     * Same fan-out of DAOs as saveHistoryToDb, but without the time or id bounds, and it returns
     * Unit instead of a Result.
     */
    suspend fun save(
        data: StationDbDataModel,
    ): Unit = withContext(ioDispatcher) {
        historyRecordDao.save(data, historyRecordDao,
            cropPictureDao,
            faceFeatureDao,
            personDao,
            reidFeatureDao,
            crossMirrorDao,
            carAttributeDetDao,
            personAttributeDetDao,
            objDetectionDao)
    }

    suspend fun getRecord(
        params: HistoryRecordSearchParams,
        fill: Boolean = true,
    ): List<HistoryRecordModel> = withContext(ioDispatcher) {
        // fill and cropPictureDao are passed straight to selectByParams; getRecordByDate calls
        // this with fill set to false.
        historyRecordDao.selectByParams(params, fill, cropPictureDao)
    }

    suspend fun deleteByStationSnList(snList: List<String>) {
        // Stations are cleared one after another, and each call switches to ioDispatcher on its
        // own.
        snList.forEach {
            deleteByStationSn(it)
        }
    }

    suspend fun deleteByStationSn(
        stationSn: String,
    ): Unit = withContext(ioDispatcher) {
        // Clears all nine tables for one station in this order. This includes the face feature,
        // person and reid rows that deleteByRecordIds leaves in place.
        historyRecordDao.deleteByStationSn(stationSn)
        cropPictureDao.deleteByStationSn(stationSn)
        faceFeatureDao.deleteByStationSn(stationSn)
        personDao.deleteByStationSn(stationSn)
        crossMirrorDao.deleteByStationSn(stationSn)
        carAttributeDetDao.deleteByStationSn(stationSn)
        reidFeatureDao.deleteByStationSn(stationSn)
        personAttributeDetDao.deleteByStationSn(stationSn)
        objDetectionDao.deleteByStationSn(stationSn)

    }

    /**
     * Keeps the records whose ids are in existIds and deletes the rest of the range. For example,
     * range ids [1, 2, 3] with existIds [2] delete [1, 3]. A null or empty existIds deletes every
     * id in the range. The id query runs on the caller's dispatcher.
     */
    suspend fun deleteByTimeRange(stationSn: String, startTime: String, endTime: String, existIds: List<Long>? = null) {
        val ids = historyRecordDao.selectIdsByTimeRange(stationSn, startTime, endTime)
        val deleteIds = if (existIds.isNullOrEmpty()) ids else ids.filterNot {
            existIds.contains(it)
        }
        dataLogger.v("HistoryRepository/deleteByTimeRange/stationSn:$stationSn, startTime:$startTime, endTime:$endTime, deleteIds:$deleteIds")
        if (deleteIds.isNotEmpty()) deleteByRecordIds(stationSn, deleteIds)
        deleteByRecordIds(stationSn, deleteIds)
    }

    /**
     * Same filtering as deleteByTimeRange but over an id range. Here existIds cannot be null, and
     * an empty list deletes the whole range.
     */
    private suspend fun deleteByIdRange(stationSn: String, startId: Long, endId: Long, existIds: List<Long>) {
        val ids = historyRecordDao.selectIdsByIdRange(stationSn, startId, endId)
        val deleteIds = if (existIds.isEmpty()) ids else ids.filterNot {
            existIds.contains(it)
        }
        dataLogger.v("HistoryRepository/deleteByIdRange/stationSn:$stationSn, startId:$startId, endId:$endId, deleteIds:$deleteIds")
        if (deleteIds.isNotEmpty()) deleteByRecordIds(stationSn, deleteIds)
    }

    /**
     * Trims one day of a station's data down to the ids listed in idHolder. Records, cross-mirror
     * entries and crop pictures are each filtered against their own id list in idHolder.
     */
    suspend fun deleteByTrimId(stationSn: String, idHolder: EventIdHolder, startDate: String) {
        dataLogger.i("HistoryRepository/deleteByTrimId/stationSn:$stationSn, startDate:$startDate")
        // Records are selected from the start to the end of startDate, as given by toDateStart and
        // toDateEnd.
        val recordIds = historyRecordDao.selectIdsByTimeRange(stationSn, toDateStart(startDate), toDateEnd(startDate))
        val deleteRecordIds = recordIds.filterNot { idHolder.recordIds.contains(it) }
        // idHolder.recordIds may be empty, in which case both values are null. Both
        // values are used only in the log line.
        val startId = idHolder.recordIds.minOrNull()
        val endId = idHolder.recordIds.maxOrNull()
        dataLogger.i("HistoryRepository/deleteByTrimId/stationSn:$stationSn, startDate:$startDate, startId:$startId, endId:$endId, deleteIds:$deleteRecordIds")
        if (deleteRecordIds.isNotEmpty()) deleteByRecordIds(stationSn, deleteRecordIds)

        // Cross-mirror ids for the day are matched with toDate(startDate). ifEmpty turns an empty
        // remainder into null, so the delete call is skipped when nothing is left to remove.
        val crossMirrorIds = crossMirrorDao.selectIdsBy(stationSn,  toDate(startDate))
            .filterNot {
                idHolder.crossMirrorIds.contains(it)
            }.ifEmpty { null }
        crossMirrorIds?.let {
            dataLogger.v("HistoryRepository/deleteByTrimId/delete cross mirror ids:$it")
            crossMirrorDao.deleteByRelationIds(it, stationSn)
        }

        // Pictures follow the same null-on-empty pattern, and are deleted by picture id rather
        // than by record id.
        val pictureIds = cropPictureDao.selectIdsBy(stationSn, toDate(startDate))
            .filterNot {
            idHolder.pictureIds.contains(it)
        }.ifEmpty { null }
        pictureIds?.let {
            dataLogger.v("HistoryRepository/deleteByTrimId/delete crop picture ids:$it")
            cropPictureDao.deleteByPictureIds(stationSn, it)
        }
    }

    /**
     * Runs on the caller's dispatcher; personId is passed to selectByDate as given, including when
     * it is null.
     */
    suspend fun getPictureByDate(stationSn: String, date: String, personId: Int? = null): List<CropPictureModel> {
        return cropPictureDao.selectByDate(stationSn, toDate(date), personId)
    }

    suspend fun getPictureByRecords(stationSn: String, recordIds: List<Long>): List<CropPictureModel> {
        return cropPictureDao.selectByRecordIds(stationSn, recordIds)
    }

    suspend fun getPicturesByRecordId(stationSn: String, recordId: Long): List<RecordCropPictureInfo> = withContext(ioDispatcher) {
        cropPictureDao.selectByRecordId(stationSn, recordId)
    }

    suspend fun getPictureByPictureId(stationSn: String, pictureId: Long): CropPictureModel = withContext(ioDispatcher) {
        cropPictureDao.selectByPictureId(stationSn, pictureId)
    }

    suspend fun getRecordByDate(stationSn: String, date: String): List<HistoryRecordModel> {
        // Limits the query to the station's sub-device serials and reads records with fill set to
        // false.
        val deviceSnList = deviceRepository.getSubDevicesBy(stationSn).map { it.deviceSn }
        return getRecord(daySearchParams(stationSn, date).setDeviceSnList(deviceSnList), false)
    }

    suspend fun getRecordByDateWithPerson(stationSn: String, date: String, personId: List<Int>): List<HistoryRecordModel> {
        val deviceSnList = deviceRepository.getSubDevicesBy(stationSn).map { it.deviceSn }
        // Uses the same sub-device list but queries historyRecordDao directly, filtered by the
        // given person ids.
        return historyRecordDao.selectByDateWithPerson(stationSn, deviceSnList, date, personId)
    }

    suspend fun getRecordByIds(stationSn: String, ids: List<Long>): List<HistoryRecordModel> = withContext(ioDispatcher) {
        // Adds the station serial itself to the device list. For example, sub-devices [A, B] and
        // station S give [A, B, S]; distinct drops S if it already appears among the sub-devices.
        val deviceSnList = deviceRepository.getSubDevicesBy(stationSn).map { it.deviceSn } + stationSn
        historyRecordDao.selectByIds(stationSn, deviceSnList.distinct(), ids)
    }

    /**
     * Unlike most reads here, this one does not switch to ioDispatcher.
     */
    suspend fun getCrossMirrorByDate(stationSn: String, date: String): List<CrossMirrorInfoModel> = crossMirrorDao.selectByDate(stationSn, toDate(date))

    /**
     * Deletes from the six record-linked tables. Face feature, person and reid rows are removed
     * only by deleteByStationSn or clearAll.
     */
    suspend fun deleteByRecordIds(stationSn: String, ids: List<Long>): Unit = withContext(ioDispatcher) {
        historyRecordDao.deleteByRecordId(stationSn, ids)
        cropPictureDao.deleteByRecordIds(stationSn, ids)
        carAttributeDetDao.deleteByRecordIds(stationSn, ids)
        crossMirrorDao.deleteByRecordIds(stationSn, ids)
        objDetectionDao.deleteByRecordIds(stationSn, ids)
        personAttributeDetDao.deleteByRecordIds(stationSn, ids)
    }

    suspend fun clearAll() {
        withContext(ioDispatcher) {
            // All nine clearAll calls run inside one db.transaction, unlike the per-station
            // delete.
            db.transaction {
                historyRecordDao.clearAll()
                cropPictureDao.clearAll()
                faceFeatureDao.clearAll()
                personDao.clearAll()
                crossMirrorDao.clearAll()
                carAttributeDetDao.clearAll()
                reidFeatureDao.clearAll()
                personAttributeDetDao.clearAll()
                objDetectionDao.clearAll()
            }
        }
    }

    suspend fun selectIdsByParams(params: HistoryRecordSearchParams) {

    }
}
