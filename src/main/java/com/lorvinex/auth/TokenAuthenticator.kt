/*
 * Adds the session's token to outgoing OkHttp requests under the header named by tokenName, and on
 * a challenged response refreshes the token and resends the request. A request with a
 * No-Authentication header is sent without a token, and that header is removed first. Retries stop
 * once the chain of prior responses grows too long.
 */
package com.lorvinex.auth

import android.content.Context

import com.lorvinex.server.Session

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

import timber.log.Timber

class TokenAuthenticator(
    private val session: Session,
    private val tokenName: String,
    private val context: Context
) : Interceptor, Authenticator {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        if (request.header("No-Authentication") == null) {
            // When the session is not logged in, the token is refreshed first; a null result
            // leaves the request unchanged.
            val token = if (session.isLoggedIn) session.token else session.refreshToken(context)
            token?.let {
                request = request.newBuilder().header(tokenName, token).build()
            }
        } else {
            request = request.newBuilder()
                .removeHeader("No-Authentication")
                .build()
        }

        return chain.proceed(request)
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        // The first challenged response counts 1, so three retries are made and the fourth
        // response gives up.
        if (responseCount(response) > 3) {
            Timber.w("%s: giving up authentication retries", session.name)
            return null
        }

        Timber.d(session.name + ": authenticating attempt ${responseCount(response)} for response: " + response)

        session.refreshToken(context)?.let {
            response.request.newBuilder()
                .header(tokenName, it)
                .build()
                ?.let { return it }
        }
        Timber.w("%s: no token, cancel authentication", session.name)
        return null
    }

    private fun responseCount(resp: Response?): Int {
        var r = resp
        var count = 1
        while (r?.priorResponse.also { r = it } != null) {
            count++
        }
        return count
    }
}
