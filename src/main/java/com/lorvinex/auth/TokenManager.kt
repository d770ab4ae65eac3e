package com.lorvinex.auth

import com.lorvinex.event.SessionTokenAcquired
import com.lorvinex.server.api.webui.token.TokenParser

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

/**
 * Centralized JWT token management service.
 * 
 * Features:
 * - Token expiration checking with skew tolerance
 * - Thread-safe token storage and retrieval
 * - Automatic token refresh coordination
 */
class TokenManager : KoinComponent {
    
    private val tokenParser: TokenParser by inject()
    private val log get() = Timber.tag("TM|AUTH")
    
    // Token storage - thread-safe
    private val currentToken = AtomicReference<String?>(null)
    /**
     * 0L means no known expiry. While a token is present, isLoggedIn treats it as not expiring.
     */
    private val tokenExpiresAt = AtomicReference<Long?>(0L)
    
    // Refresh synchronization - prevents multiple concurrent refresh attempts
    private val refreshMutex = Mutex()
    
    // Token refresh callback - implemented by consuming code
    private var tokenFetcher: (suspend () -> TokenResult)? = null
    
    /**
     * Sets the callback that will be invoked to fetch fresh tokens.
     */
    fun setTokenFetcher(fetcher: suspend () -> TokenResult) {
        this.tokenFetcher = fetcher
    }
    
    /**
     * Gets the current bearer token, or null if no token is stored.
     * Does NOT refresh expired tokens - use refreshToken() for that.
     */
    fun getToken(): String? {
        // This also returns an expired token. Callers check isLoggedIn first.
        return currentToken.get()?.let { "Bearer $it" }
    }
    
    /**
     * Gets the current workspace ID from the stored token.
     * Returns null if no token or token is invalid.
     */
    fun getWorkspaceId(): Long? {
        val token = currentToken.get() ?: return null
        return tokenParser.parseToken(token)?.workspaceId
    }
    
    /**
     * Checks if a valid (non-expired) token exists.
     * Includes 60-second expiration tolerance.
     */
    fun isLoggedIn(): Boolean {
        val token = currentToken.get() ?: return false
        val expiresAt = tokenExpiresAt.get()
        
        // There is a 60000 ms margin, so a token expiring at t=1000000 ms counts as logged out
        // from t=940000.
        if (token.isNotEmpty() && (expiresAt == 0L || System.currentTimeMillis() < (expiresAt!! - 60000))) {
            return true
        }
        return false
    }

    /**
     * Checks if a valid (non-expired) token expired or not set at all.
     * Includes 60-second expiration tolerance.
     */
    fun isTokenExpired(): Boolean {
        val expiresAt = tokenExpiresAt.get()
        return if (expiresAt == 0L) {
            // With no expiry recorded, the token counts as expired only when none is stored.
            currentToken.get() == null
        } else {
            System.currentTimeMillis() >= (expiresAt!! - 60000)
        }
    }
    
    /**
     * Stores a new token and parses its expiration time.
     */
    fun setToken(token: String?): TokenParser.ParsedToken? {
        if (token == null) {
            log.e("TokenManager: Attempted to set null token")
            clearToken()
            return null
        }

        // An unparseable token clears the stored one rather than keeping the previous token.
        val parsed = tokenParser.parseToken(token) ?: run {
            log.e("TokenManager: Failed to parse token")
            clearToken()
            return null
        }
        log.d("TokenManager: Parsed token successfully $parsed")

        log.d("TokenManager: Setting token (expires: ${parsed.token.exp}")
        // The token is stored without the "Bearer " prefix, which getToken adds on read.
        currentToken.set(token)
        // This must be epoch milliseconds, because it is compared with System.currentTimeMillis().
        tokenExpiresAt.set(parsed.token.exp?.time ?: 0L)

        // Posted only after both fields are updated, so subscribers reading the manager see the
        // new token.
        EventBus.getDefault().post(SessionTokenAcquired(token))
        return parsed
    }
    
    /**
     * Clears the stored token (logout).
     */
    fun clearToken() {
        log.d("TokenManager: Clearing token")
        currentToken.set(null)
        tokenExpiresAt.set(0L)
    }
    
    /**
     * Synchronous version for use in OkHttp Authenticator/Interceptor.
     * Uses runBlocking internally - should only be called from background threads.
     * 
     * @return Valid bearer token (with "Bearer " prefix), or null if refresh failed
     */
    fun refreshToken(): String? {
        if (tokenFetcher == null) {
            log.w("TokenManager: No token fetcher configured")
            return null
        }

        // Each concurrent caller blocks its own thread while waiting for the mutex.
        return runBlocking { refreshTokenAsync() }
    }
    
    /**
     * Ensures a valid token exists, refreshing if necessary.
     * This is synchronized to prevent concurrent refresh attempts.
     */
    private suspend fun refreshTokenAsync(): String? {
        // The fetcher is read once, so a concurrent setTokenFetcher cannot swap it mid-refresh.
        val fetcher = tokenFetcher ?: run {
            log.w("TokenManager: No token fetcher configured")
            return null
        }
        
        return refreshMutex.withLock {
            // Debounce: check again if another thread already refreshed
            if (isLoggedIn() && !isTokenExpired()) {
                log.d("TokenManager: Token was refreshed by another thread")
                return@withLock getToken()
            }
            
            log.d("TokenManager: Refreshing bearer token...")
            // The fetcher runs while holding refreshMutex. Mutex is not reentrant, so the fetcher
            // must not call refreshToken.
            when (val result = fetcher()) {
                is TokenResult.Success -> {
                    setToken(result.token)
                    log.d("TokenManager: Token refreshed successfully")
                    getToken()
                }
                is TokenResult.Error -> {
                    log.e("TokenManager: Token refresh failed: ${result.message} (code: ${result.code})")
                    // Only clear on authentication errors
                    if (result.code == 401 || result.code == 403) {
                        clearToken()
                    }
                    null
                }
            }
        }
    }
    
    /**
     * Invalidates the current session.
     */
    fun invalidate() {
        log.d("TokenManager: Invalidating session")
        clearToken()
    }
    
    /**
     * Result type for token refresh operations.
     */
    sealed class TokenResult {
        data class Success(val token: String) : TokenResult()
        data class Error(
            val message: String,
            val code: Int? = null
        ) : TokenResult()
    }
}
