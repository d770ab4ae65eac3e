/*
 * Pushes locally modified devices to the sync server as a background job and reports the outcome
 * through output Data keyed by STATUS, with ERROR, DATABASE_UPDATED and FORCE_UPDATE added where
 * relevant. doWork checks whether syncing is allowed, loads the modified devices from the
 * repository, and sends them all in one updateDevices call on the IO dispatcher. A successful
 * response with a body clears the modification flags and saves the devices back. Otherwise the
 * parsed error body, the HTTP code or the network exception is mapped to a string resource id, and
 * some unauthorized answers return a retry instead of a failure.
 */
package com.lorvinex.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.lorvinex.server.api.WebUI
import com.lorvinex.server.api.webui.v1.model.APIError
import com.lorvinex.server.api.webui.v1.model.RemoteDevice
import com.lorvinex.server.api.webui.v1.service.DeviceService
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.R
import com.lorvinex.util.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import java.io.IOException

class CommitDevicesToServerWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams), KoinComponent {

    private val appPrefs: AppPreferences by inject()
    private val appData: AppData by inject()

    init {
        // Progress starts at STATUS -1; every later STATUS value this worker sets is a string
        // resource id.
        setProgressAsync(Data.Builder().putInt("STATUS", -1).build())
    }

    override suspend fun doWork() = coroutineScope {
        Timber.d("doWork")

        // When syncing is not allowed, the job ends as a success with sync_done and without a
        // DATABASE_UPDATED flag, so a blocked sync is not reported as an error.
        if (!appData.canSyncWithServer(appPrefs))
            return@coroutineScope Result.success(workDataOf("STATUS" to R.string.sync_done))

        val modifiedDevices = appData.repository.loadModifiedDevices()
        Timber.d("modified devices loaded: ${modifiedDevices.size} modelUpdated: ${inputData.getBoolean("DATABASE_UPDATED", false)}")
        // With nothing to send, the input DATABASE_UPDATED flag is passed through unchanged, or
        // false if it is absent.
        if (modifiedDevices.isEmpty()) {
            Timber.d("nothing to commit")
            return@coroutineScope Result.success(
                Data.Builder()
                    .putInt("STATUS", R.string.sync_done)
                    .putBoolean("DATABASE_UPDATED", inputData.getBoolean("DATABASE_UPDATED", false))
                    .build()
            )
        }

        // update devices
        setProgressAsync(workDataOf("STATUS" to R.string.sync_commit_devices))

        // All modified devices go to the server in a single request, so any failure leaves every
        // one of them marked modified for a later run.
        val remoteDevices = modifiedDevices.map { RemoteDevice(it) }
        val service = WebUI.createService(DeviceService::class.java)
        withContext(Dispatchers.IO) {
            try {

                // 01 network check

                val serverResult = service.updateDevices(remoteDevices)

                // 02 network result

                if (serverResult.isSuccessful) {

                    // update database state
                    serverResult.body()?.let {
                        // Flags are cleared and saved only after the server answered with a body,
                        // which keeps the devices from being sent again; DATABASE_UPDATED and
                        // FORCE_UPDATE in the result report this local change.
                        modifiedDevices.forEach { device ->
                            device.modified = null
                            device.nameModified = false
                            device.locationModified = false
                        }
                        appData.repository.updateDevices(modifiedDevices)
                        return@withContext Result.success(
                            Data.Builder()
                                .putInt("STATUS", R.string.sync_done)
                                .putBoolean("DATABASE_UPDATED", true)
                                .putBoolean("FORCE_UPDATE", true)
                                .build()
                        )
                    }

                    // A successful status with no body changes nothing locally, so the same
                    // devices are picked up again on the next run.
                    return@withContext Result.failure(workDataOf("STATUS" to R.string.sync_error_empty_body))
                } else {
                    val body = serverResult.errorBody()
                    if (body != null) {
                        // The error body is parsed with the converter of the Retrofit instance for
                        // the configured sync server.
                        val errorConverter = appData.getRetrofit(appPrefs.syncServer).responseBodyConverter<APIError>(APIError::class.java, arrayOfNulls(0))
                        try {
                            val apiError = errorConverter.convert(body) as APIError?
                            val json = appData.moshi.adapter(APIError::class.java).toJson(apiError)
                            Timber.e("error %s", json)
                            // An error field takes priority, so a 401 that carries one fails with
                            // that text instead of retrying.
                            if (apiError?.error != null) {
                                return@withContext Result.failure(workDataOf(
                                    "STATUS" to R.string.sync_failed_with_error,
                                    "ERROR" to apiError.error
                                    ))
                            } else if (apiError?.message == "ERR_UNAUTHORIZED" || serverResult.code() == 401) {
                                return@withContext Result.retry()
                            } else if (apiError?.message != null) {
                                return@withContext Result.failure(workDataOf(
                                    "STATUS" to R.string.sync_failed_with_error,
                                    "ERROR" to apiError.message
                                ))
                            } else {
                                return@withContext Result.failure(workDataOf("STATUS" to R.string.sync_failed))
                            }
                        } catch (e: IOException) {
                            Timber.e(e)
                            // When the error body cannot be parsed, the status code alone decides
                            // the outcome: a 429 fails with sync_error_too_many_requests, and a
                            // 502 falls through to sync_error_unknown.
                            if (serverResult.code() == 401 || serverResult.code() == 403)
                                return@withContext Result.retry()
                            else {
                                val message = when (serverResult.code()) {
                                    400 -> R.string.sync_error_bad_request
                                    404 -> R.string.sync_error_service_not_found
                                    429 -> R.string.sync_error_too_many_requests
                                    500 -> R.string.sync_error_internal_server_error
                                    else -> R.string.sync_error_unknown
                                }
                                return@withContext Result.failure(workDataOf("STATUS" to message))
                            }
                        }
                    } else {
                        return@withContext Result.failure(workDataOf("STATUS" to R.string.sync_failed))
                    }
                }
            } catch (e: IOException) {
                // An IOException not handled by the parse handler above fails the job, and its
                // message goes into ERROR when it has one.
                Timber.e(e)

                return@withContext Result.failure(
                    if (e.message != null)
                        workDataOf(
                            "STATUS" to R.string.sync_failed_with_error,
                            "ERROR" to e.message
                        )
                    else
                        workDataOf("STATUS" to R.string.sync_failed)
                )
            }
        }
    }
}
