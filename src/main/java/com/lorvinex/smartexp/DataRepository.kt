package com.lorvinex.smartexp

import androidx.lifecycle.LiveData
import androidx.room.withTransaction
import com.lorvinex.confparam.ConfId
import com.lorvinex.server.api.webui.v1.model.RemoteDevice
import com.lorvinex.smartexp.db.AppDatabase
import com.lorvinex.smartexp.db.EntityCallback
import com.lorvinex.smartexp.db.LoadEntitiesCallback
import com.lorvinex.smartexp.db.OnCompleteCallback
import com.lorvinex.smartexp.db.entity.CertificateEntity
import com.lorvinex.smartexp.db.entity.ConfigurationEntity
import com.lorvinex.smartexp.db.entity.DeviceEntity
import com.lorvinex.util.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The single access point to the app's database. Callback methods do their work on the disk
 * executor, one task at a time in call order, and call back on the main thread; the suspend
 * methods are for the sync workers.
 */
class DataRepository private constructor(
    private val database: AppDatabase,
    private val executors: AppExecutors
) {
    private val deviceDao = database.deviceDao()
    private val certificateDao = database.certificateDao()
    private val configurationDao = database.configurationDao()

    fun getAllDevices(): LiveData<List<DeviceEntity>> = deviceDao.getAll()

    /**
     * A device already stored under the same GUID is kept as it is and handed to the callback, so
     * its stored name, location and state win; otherwise the given device is stored and handed
     * back.
     */
    fun insertDeviceIfNotExists(device: DeviceEntity, callback: EntityCallback<DeviceEntity>) {
        executors.diskIO().execute {
            try {
                val stored = deviceDao.getDeviceDataByGUIDBlocking(device.guid) ?: device.also { deviceDao.insertBlocking(it) }
                executors.mainThread().execute { callback.onSuccess(stored) }
            } catch (e: Exception) {
                Timber.e(e, "insert of ${device.guid} failed")
                executors.mainThread().execute { callback.onFail() }
            }
        }
    }

    /**
     * The callback runs only after the row was written.
     */
    fun updateDevice(device: DeviceEntity, callback: OnCompleteCallback?) {
        executors.diskIO().execute {
            try {
                deviceDao.updateBlocking(device)
                if (callback != null) executors.mainThread().execute { callback.onComplete() }
            } catch (e: Exception) {
                Timber.e(e, "update of ${device.guid} failed")
            }
        }
    }

    suspend fun loadModifiedDevices(): List<DeviceEntity> = deviceDao.getAllModified()

    suspend fun updateDevices(devices: List<DeviceEntity>) {
        database.withTransaction { devices.forEach { deviceDao.update(it) } }
    }

    /**
     * Stores each server device in place of the local row, except rows changed here and not yet
     * committed (modified is set): those keep their local values until the commit. Local devices
     * missing from the list are kept.
     */
    suspend fun synchronizeDevices(remoteDevices: List<RemoteDevice>) {
        database.withTransaction {
            remoteDevices.forEach { remote ->
                if (deviceDao.getDeviceDataByGUID(remote.guid)?.modified == null) {
                    deviceDao.insert(DeviceEntity(remote))
                }
            }
        }
    }

    fun synchronizeConfigParams(params: List<ConfId.ParamConst>, appPrefs: AppPreferences) {
        appPrefs.configParams = params
    }

    fun loadCertificates(callback: LoadEntitiesCallback<CertificateEntity>) {
        executors.diskIO().execute {
            val certificates = certificateDao.getAll()
            executors.mainThread().execute { callback.onEntitiesLoaded(certificates) }
        }
    }

    fun deleteAllCertificates() {
        executors.diskIO().execute { certificateDao.deleteAll() }
    }

    /**
     * Both steps run in one transaction, so a failed insert leaves the old certificates stored.
     */
    fun deleteAndInsertAllCertificates(certificates: List<CertificateEntity>) {
        executors.diskIO().execute {
            database.runInTransaction {
                certificateDao.deleteAll()
                certificateDao.insertAll(certificates)
            }
        }
    }

    /**
     * A value already stored for the same device and parameter is replaced.
     */
    fun insertConfParam(configuration: ConfigurationEntity) {
        executors.diskIO().execute { configurationDao.insert(configuration) }
    }

    /**
     * Empties every table: devices, certificates and configurations not yet committed.
     */
    suspend fun clearLocalDatabase() {
        withContext(Dispatchers.IO) { database.clearAllTables() }
    }

    companion object {
        @Volatile
        private var INSTANCE: DataRepository? = null

        fun getInstance(database: AppDatabase, executors: AppExecutors): DataRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: DataRepository(database, executors).also { INSTANCE = it }
            }
    }
}
