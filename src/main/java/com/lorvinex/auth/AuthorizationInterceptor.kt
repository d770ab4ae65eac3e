/*
 * Watches HTTP responses and invalidates the session when the server answers 401 or 403, unless
 * the request carried a No-Authentication header.
 */
package com.lorvinex.auth

import android.content.Context
import com.lorvinex.server.Session
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class AuthorizationInterceptor(
    private val session: Session,
    private val context: Context
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The request is always sent first and the response is returned unchanged, so callers
        // still see the error status.
        val response: Response = chain.proceed(originalRequest)
        if (originalRequest.header("No-Authentication") == null) {
            if (response.code == 401 || response.code == 403) {
                Timber.tag("okhttp").e("${javaClass.simpleName}:${session.name} > session expired, code ${response.code}")
                session.invalidate(context)
            }
        }
        return response
    }
}
