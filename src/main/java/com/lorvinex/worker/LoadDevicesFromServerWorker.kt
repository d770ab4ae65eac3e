/*
 * Fetches the device list from the configured sync server and hands it to the repository,
 * reporting the outcome through WorkManager progress and output data whose STATUS entry is an Int.
 * doWork first checks canSyncWithServer, then publishes progress, builds a DeviceService through
 * WebUI and performs the request on the IO dispatcher. A successful response is synchronized into
 * the repository. An HTTP error is parsed into APIError when possible and otherwise mapped by
 * status code. An IOException ends the work as failed. Authorization failures return retry instead
 * of failure, so WorkManager reschedules the work.
 */
package com.lorvinex.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.lorvinex.server.api.WebUI
import com.lorvinex.server.api.webui.v1.model.APIError
import com.lorvinex.server.api.webui.v1.service.DeviceService
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.R
import com.lorvinex.util.AppPreferences
import com.lorvinex.worker.WorkerConstants.DATABASE_UPDATED
import com.lorvinex.worker.WorkerConstants.ERROR
import com.lorvinex.worker.WorkerConstants.STATUS
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Converter
import timber.log.Timber

class LoadDevicesFromServerWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams), KoinComponent {

    private val appPrefs: AppPreferences by inject()
    /**
     * appData supplies the token manager, repository, Retrofit instance and Moshi used below; both
     * fields are resolved lazily through Koin.
     */
    private val appData: AppData by inject()



    override suspend fun doWork(): Result = coroutineScope {
        Timber.d("doWork")

        // A missing login or server is reported as success with sync_done, not failure, so
        // WorkManager neither retries nor marks the work failed.
        if (!appData.canSyncWithServer(appPrefs)) {
            return@coroutineScope Result.success(
                workDataOf(
                    STATUS to R.string.sync_done
                )
            )
        }

        // setProgressAsync returns a future that is not awaited here, so the progress update does
        // not block the request.
        setProgressAsync(
            workDataOf(STATUS to R.string.sync_update)
        )

        val webService = WebUI.createService(DeviceService::class.java)

        // Every branch returns its Result from this withContext block, which then becomes the
        // result of coroutineScope and of doWork.
        withContext(Dispatchers.IO) {
            try {
                val response = webService.getDevices()
                if (response.isSuccessful) {
                    // A null body falls to the elvis and fails with sync_error_empty_body;
                    // otherwise the devices are synchronized before success is reported.
                    response.body()?.let {
                        appData.repository.synchronizeDevices(it)
                    } ?: return@withContext Result.failure(
                        workDataOf(STATUS to R.string.sync_error_empty_body)
                    )

                    // DATABASE_UPDATED is set only on this path, marking that synchronizeDevices
                    // ran.
                    return@withContext Result.success(
                        workDataOf(
                            STATUS to R.string.sync_done,
                            DATABASE_UPDATED to true
                        )
                    )

                } else {
                    // Check for server errors
                    response.errorBody()?.let { it ->
                        val converter: Converter<ResponseBody, APIError> =
                            appData.getRetrofit(appPrefs.syncServer).responseBodyConverter(
                                APIError::class.java, arrayOfNulls(0)
                            )

                        // Checks run in order: an explicit error field wins, then an unauthorized
                        // message or a 401 code, then any other message.
                        try {
                            val apiError: APIError? = converter.convert(it)
                            // The parsed error is re-serialized through Moshi only for logging.
                            Timber.e("error %s", appData.moshi.adapter(APIError::class.java).toJson(apiError))
                            if (apiError?.error != null) {
                                return@withContext Result.failure(
                                    workDataOf(
                                        STATUS to R.string.sync_failed_with_error,
                                        ERROR to apiError.error
                                    )
                                )
                            } else if (apiError?.message == "ERR_UNAUTHORIZED" ||
                                response.code() == 401
                            ) {
                                // For example, a 401 whose body has no error field returns retry
                                // here instead of failure.
                                return@withContext Result.retry()
                            } else if (apiError?.message != null) {
                                return@withContext Result.failure(
                                    workDataOf(
                                        STATUS to R.string.sync_failed_with_error,
                                        ERROR to apiError.message
                                    )
                                )
                            }
                            // A parsed body with neither error nor message gets the generic
                            // sync_failed.
                            return@withContext Result.failure(
                                workDataOf(STATUS to R.string.sync_failed)
                            )

                        } catch (ex: IOException) {
                            // After a parse failure the let block ends without returning, so
                            // control continues to the status-code mapping below; a null error
                            // body has already returned sync_failed through the elvis.
                            Timber.e(ex)
                        }
                    } ?: return@withContext Result.failure(
                        workDataOf(STATUS to R.string.sync_failed)
                    )
                    // 401 and 403 are retried; a 429, for example, fails with
                    // sync_error_too_many_requests, and any unlisted code fails with
                    // sync_error_unknown.
                    return@withContext if (response.code() == 401 || response.code() == 403) {
                        Result.retry()
                    } else {
                        Result.failure(
                            workDataOf(
                                STATUS to when (response.code()) {
                                    400 -> R.string.sync_error_bad_request
                                    404 -> R.string.sync_error_service_not_found
                                    429 -> R.string.sync_error_too_many_requests
                                    500 -> R.string.sync_error_internal_server_error
                                    else -> R.string.sync_error_unknown
                                }
                            )
                        )
                    }
                }
            } catch (ex: IOException) {
                // An IOException thrown inside the block, such as a network error, ends here; its
                // message, when present, is passed on as ERROR.
                Timber.e(ex)
                val errorMessage = ex.message
                return@withContext if (errorMessage != null) {
                    Result.failure(
                        workDataOf(
                            STATUS to R.string.sync_failed_with_error,
                            ERROR to errorMessage
                        )
                    )
                } else {
                    Result.failure(
                        workDataOf(STATUS to R.string.sync_failed)
                    )
                }
            }
        }
    }

    init {
        // The worker publishes a STATUS of -1 as soon as it is constructed, before doWork replaces
        // it with sync_update.
        setProgressAsync(workDataOf(STATUS to -1))
    }
}
