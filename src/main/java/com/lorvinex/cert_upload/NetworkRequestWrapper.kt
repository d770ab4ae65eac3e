/*
 * Runs one suspending Retrofit request and sends its outcome to a CertUploadHandler. An
 * unsuccessful response goes to handleNetworkError, an IOException goes to handleNetworkException
 * on the main dispatcher, and a cancellation is only logged.
 */
package com.lorvinex.cert_upload

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import retrofit2.Response
import timber.log.Timber

open class NetworkRequestWrapper(
        private val block: suspend () -> Response<*>,
        private val handler: CertUploadHandler
) {

    suspend fun execute() {
        try {
            val response = block()
            // A successful response triggers no handler call.
            if (!response.isSuccessful) {
                handler.handleNetworkError(response.errorBody(), response.code())
            }
        } catch (ex: IOException) {
            withContext(Dispatchers.Main) {
                handler.handleNetworkException(ex)
            }
        } catch (ex: CancellationException) {
            // Cancelled requests are only logged, not reported as failures
            withContext(NonCancellable + Dispatchers.Main) {
                // Because of NonCancellable, this logging still runs when the coroutine is already
                // cancelled.
                val msg = "${handler.state}: ignoring network exception ${ex.message}"
                handler.callback.log(0, msg)
                Timber.d(msg)
            }
            // Rethrows cancellation if the caller's job is no longer active, so a cancelled caller
            // still stops.
            currentCoroutineContext().ensureActive()
        }
    }

}
