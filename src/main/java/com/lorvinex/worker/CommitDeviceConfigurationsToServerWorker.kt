/*
 * doWork first checks that a server sync is allowed and that some device has stored rows, then
 * sends one SaveConfiguration per device through DeviceService on the IO dispatcher. Rows are
 * deleted one device at a time, right after that device's response. A failed HTTP response ends
 * the run at once and is turned into a Result by failure(); an IOException becomes a failure that
 * carries its message. Progress goes through STATUS: -1 from construction, then the commit string
 * once there is work to send.
 */
package com.lorvinex.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.lorvinex.server.api.WebUI
import com.lorvinex.server.api.webui.v1.model.APIError
import com.lorvinex.server.api.webui.v1.model.SaveConfiguration
import com.lorvinex.server.api.webui.v1.service.DeviceService
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.R
import com.lorvinex.util.AppPreferences
import com.lorvinex.worker.WorkerConstants.DATABASE_UPDATED
import com.lorvinex.worker.WorkerConstants.ERROR
import com.lorvinex.worker.WorkerConstants.STATUS
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response
import timber.log.Timber

/**
 * Sends the parameter values stored by ConfigurationDao to the server, one request per device,
 * and deletes the rows the server reports as saved. The configuration map is keyed by the decimal
 * parameter id. The DATABASE_UPDATED flag of the earlier steps is passed on, so the device list is
 * refreshed when the chain ends here.
 */
class CommitDeviceConfigurationsToServerWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams), KoinComponent {

    /**
     * Passed to canSyncWithServer, and its syncServer picks the Retrofit instance that decodes
     * error bodies in failure().
     */
    private val appPrefs: AppPreferences by inject()
    private val appData: AppData by inject()

    init {
        // Set at construction, so STATUS holds -1 before doWork has run, rather than one of the
        // string ids used later.
        setProgressAsync(workDataOf(STATUS to -1))
    }

    override suspend fun doWork(): Result {
        Timber.d("doWork")
        // False when the earlier step did not set the flag.
        val databaseUpdated = inputData.getBoolean(DATABASE_UPDATED, false)
        // Every success result, including the early returns, carries this same data, so the flag
        // is passed on even when nothing is sent.
        val done = workDataOf(STATUS to R.string.sync_done, DATABASE_UPDATED to databaseUpdated)

        // A sync that is not allowed counts as success, not failure, so the chain can go on.
        if (!appData.canSyncWithServer(appPrefs)) return Result.success(done)

        val configurationDao = appData.database.configurationDao()
        val guids = configurationDao.getConfiguredDevices()
        // No device has stored rows, so there is nothing to send.
        if (guids.isEmpty()) return Result.success(done)

        setProgressAsync(workDataOf(STATUS to R.string.sync_commit_configurations))

        // One service serves the requests for every device.
        val service = WebUI.createService(DeviceService::class.java)
        return withContext(Dispatchers.IO) {
            try {
                for (guid in guids) {
                    val configurations = configurationDao.getDeviceConfigurations(guid)
                    // A single request per device: its guid alone in the list, and a map such as
                    // paramId 12 with value v giving "12" to v. If a paramId appears twice,
                    // associate keeps the later row.
                    val request = SaveConfiguration(listOf(guid), configurations.associate { it.paramId.toString() to it.paramValue })
                    val response = service.saveConfiguration(request)
                    // The first refused device ends the run. Devices already handled keep their
                    // deletions, and the rest keep their rows for the next run.
                    if (!response.isSuccessful) return@withContext failure(response)
                    val saved = response.body()
                        ?: return@withContext Result.failure(workDataOf(STATUS to R.string.sync_error_empty_body))
                    // A row changed again after this read keeps its newer value for the next sync.
                    configurations.filter { conf ->
                        saved.any { it.device_guid == conf.guid && it.key == conf.paramId.toString() }
                    }.forEach { configurationDao.deleteIfUnchanged(it.guid, it.paramId, it.paramValue) }
                }
                // Reached only after every device was answered and its saved rows were handled.
                Result.success(done)
            } catch (e: IOException) {
                Timber.e(e)
                // ERROR is added only when the exception has a message; otherwise the plain failed
                // string is used.
                Result.failure(
                    if (e.message != null) workDataOf(STATUS to R.string.sync_failed_with_error, ERROR to e.message)
                    else workDataOf(STATUS to R.string.sync_failed)
                )
            }
        }
    }

    /**
     * Maps a failed response the way the other sync workers do: a server error text first, then
     * 401 retries, then the HTTP status.
     */
    private fun failure(response: Response<*>): Result {
        // With no error body to decode, the result is the plain failed string, whatever the HTTP
        // code.
        val body = response.errorBody() ?: return Result.failure(workDataOf(STATUS to R.string.sync_failed))
        try {
            // The error body is decoded with the converter of the Retrofit built for the sync
            // server.
            val apiError = appData.getRetrofit(appPrefs.syncServer)
                .responseBodyConverter<APIError>(APIError::class.java, arrayOfNulls(0)).convert(body)
            Timber.e("error %s", appData.moshi.adapter(APIError::class.java).toJson(apiError))
            // Once the body is decoded, this when always returns, so the code after the catch runs
            // only when decoding threw.
            return when {
                apiError?.error != null -> Result.failure(workDataOf(STATUS to R.string.sync_failed_with_error, ERROR to apiError.error))
                // Retry is chosen only when the body has no error field, so an error text on a 401
                // still fails.
                apiError?.message == "ERR_UNAUTHORIZED" || response.code() == 401 -> Result.retry()
                apiError?.message != null -> Result.failure(workDataOf(STATUS to R.string.sync_failed_with_error, ERROR to apiError.message))
                else -> Result.failure(workDataOf(STATUS to R.string.sync_failed))
            }
        } catch (e: IOException) {
            Timber.e(e)
        }
        // If the body cannot be decoded, 401 and 403 are retried and every other code fails.
        if (response.code() == 401 || response.code() == 403) return Result.retry()
        // For example, 404 gives sync_error_service_not_found, and a code not listed, such as 502,
        // gives sync_error_unknown.
        return Result.failure(workDataOf(STATUS to when (response.code()) {
            400 -> R.string.sync_error_bad_request
            404 -> R.string.sync_error_service_not_found
            429 -> R.string.sync_error_too_many_requests
            500 -> R.string.sync_error_internal_server_error
            else -> R.string.sync_error_unknown
        }))
    }
}
