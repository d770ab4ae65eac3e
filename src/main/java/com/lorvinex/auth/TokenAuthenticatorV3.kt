/*
 * Puts an Authorization value from TokenManager on each request, using the stored token while it
 * is valid and refreshing it otherwise. On a challenge, it refreshes the token and resends the
 * request. Requests flagged with No-Authentication lose that header and gain a private tag, which
 * authenticate reads so it does not retry them. The retry limit comes from counting prior
 * responses.
 */
package com.lorvinex.auth

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

import timber.log.Timber

/**
 * TokenAuthenticator that uses TokenManager.
 * This provides:
 * - Proactive token expiration handling
 * - Synchronized token refresh (prevents concurrent refresh storms)
 */
class TokenAuthenticatorV3(
    private val tokenManager: TokenManager
) : Interceptor, Authenticator {
    
    private val log get() = Timber.tag("TA|AUTH")
    
    companion object {
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val HEADER_NO_AUTH = "No-Authentication"
        private const val MAX_RETRY_COUNT = 1
    }
    
    /**
     * A private object is both the tag type and the value, so only this class can set the marker.
     */
    private object NoAuthMarker
    
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        
        // Skip authentication if requested
        if (request.header(HEADER_NO_AUTH) != null) {
            return chain.proceed(
                request.newBuilder()
                    .removeHeader(HEADER_NO_AUTH)
                    .tag(NoAuthMarker::class.java, NoAuthMarker)
                    .build()
            )
        }
        
        // Add bearer token to request
        val token = if (tokenManager.isLoggedIn()) {
            log.d("TokenAuthenticatorV3: Using existing token for request")
            // getToken already adds the "Bearer " prefix, so the value is used as is.
            tokenManager.getToken()
        } else {
            log.d("TokenAuthenticatorV3: No valid token, attempting to refresh")
            // Blocks the calling thread; if refresh fails, the request is still sent without the
            // header.
            tokenManager.refreshToken()
        }
        
        if (token != null) {
            request = request.newBuilder()
                .header(HEADER_AUTHORIZATION, token)
                .build()
        }
        
        return chain.proceed(request)
    }
    
    override fun authenticate(route: Route?, response: Response): Request? {
        val responseCount = responseCount(response)
        
        // Limit retry attempts
        if (responseCount > MAX_RETRY_COUNT) {
            log.w("TokenAuthenticatorV3: Max retry count ($MAX_RETRY_COUNT) exceeded, giving up")
            return null
        }
        
        log.d("TokenAuthenticatorV3: 401 received, attempting token refresh (attempt $responseCount)")
        
        // Check if request was marked with the No-Authentication header
        if (response.request.tag(NoAuthMarker::class.java) != null) {
            log.d("TokenAuthenticatorV3: Request had No-Authentication header, not retrying")
            return null
        }
        
        // Refresh token synchronously
        val newToken = tokenManager.refreshToken()
        
        // Null when no fetcher is set or the fetch failed; a 401 or 403 fetch error has also
        // cleared the stored token.
        if (newToken == null) {
            log.w("TokenAuthenticatorV3: Token refresh failed, cannot retry request")
            return null
        }
        
        log.d("TokenAuthenticatorV3: Token refreshed, retrying request")
        
        // Retry request with new token
        return response.request.newBuilder()
            .header(HEADER_AUTHORIZATION, newToken)
            .build()
    }
    
    // Number of prior responses in the chain
    private fun responseCount(response: Response): Int {
        var count = 0
        var r: Response? = response.priorResponse
        while (r != null) {
            count++
            r = r.priorResponse
        }
        return count
    }
}
