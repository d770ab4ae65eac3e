/*
 * Fetches configuration parameters from the sync server in a WorkManager job and stores them
 * through the app repository. doWork checks whether syncing is allowed, reports progress as a
 * string resource id under "STATUS", calls the device service on the IO dispatcher, and maps each
 * outcome to a Result carrying "STATUS" and sometimes "ERROR" or "DATABASE_UPDATED".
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import java.io.IOException

class LoadConfigFromServerWorker(appContext: Context, workerParams: WorkerParameters) :
  CoroutineWorker(appContext, workerParams), KoinComponent {

  private val appPrefs: AppPreferences by inject()

  private val appData: AppData by inject()

  init {
    // Progress starts at -1 until doWork reports a string resource id.
    setProgressAsync(workDataOf("STATUS" to -1))
  }

  override suspend fun doWork(): Result = coroutineScope {
    Timber.d("doWork")

    // When syncing is not permitted, the job succeeds with the done status but without
    // DATABASE_UPDATED, so success alone does not mean new data was stored.
    if (!appData.canSyncWithServer(appPrefs)) {
      return@coroutineScope Result.success(workDataOf("STATUS" to R.string.sync_done))
    }

    setProgressAsync(workDataOf("STATUS" to R.string.sync_config))

    val service = WebUI.createService(DeviceService::class.java)
    // Each branch inside this block yields the Result that doWork returns.
    withContext(Dispatchers.IO) {
      try {
        val response = service.getConfigParams()

        if (response.isSuccessful) {
          // A successful response with a null body fails with the empty-body status.
          response.body()?.let {
            Timber.tag("REMOTECONFIG").d(it.toString())
            appData.repository.synchronizeConfigParams(it, appPrefs)
            Result.success(workDataOf("STATUS" to R.string.sync_done, "DATABASE_UPDATED" to true))
          } ?: Result.failure(workDataOf("STATUS" to R.string.sync_error_empty_body))
        } else {
          val errorBody = response.errorBody()
          if (errorBody != null) {
            // The error body is parsed into APIError with the converter of the Retrofit instance
            // for the configured sync server.
            val converter = appData.getRetrofit(appPrefs.syncServer)
                .responseBodyConverter<APIError>(
                    APIError::class.java, arrayOf<Annotation>()
                )
            try {
              val error: APIError? = converter.convert(errorBody)
              Timber.e("error %s", appData.moshi.adapter(APIError::class.java).toJson(error))

              // Branch order matters: a non-null error field wins even on a 401, so a 401 carrying
              // error text fails instead of retrying.
              when {

                error?.error != null -> {
                  Result.failure(
                      workDataOf(
                          "STATUS" to R.string.sync_failed_with_error,
                          "ERROR" to error.error
                      )
                  )
                }
                error?.message == "ERR_UNAUTHORIZED" || response.code() == 401 -> {
                  Result.retry()
                }
                error?.message != null -> {
                  Result.failure(
                      workDataOf(
                          "STATUS" to R.string.sync_failed_with_error,
                          "ERROR" to error.message
                      )
                  )
                }
                else -> {
                  Result.failure(workDataOf("STATUS" to R.string.sync_failed))
                }
              }
            } catch (e: IOException) {
              Timber.e(e)

              if (response.code() == 401 || response.code() == 403) {
                Result.retry()
              } else {
                val error = when (response.code()) {
                  400 -> R.string.sync_error_bad_request
                  404 -> R.string.sync_error_service_not_found
                  429 -> R.string.sync_error_too_many_requests
                  500 -> R.string.sync_error_internal_server_error
                  else -> R.string.sync_error_unknown
                }
                Result.failure(workDataOf("STATUS" to error))
              }
            }
          } else {
            // With no error body, the job fails generically and does not retry, even on a 401.
            Result.failure(workDataOf("STATUS" to R.string.sync_failed))
          }
        }
      } catch (e: IOException) {
        Timber.e(e)
        if (e.message != null) {
          Result.failure(workDataOf("STATUS" to R.string.sync_failed_with_error, "ERROR" to e.message))
        } else {
          Result.failure(workDataOf("STATUS" to R.string.sync_failed))
        }
      }
    }
  }

}
