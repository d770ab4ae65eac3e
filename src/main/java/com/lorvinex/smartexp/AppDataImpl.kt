/*
 * Provides the app's shared singletons: HTTP clients, JSON parsing, the database, the repository,
 * the coroutine scope and token/cookie handling, most created lazily on first access. OkHttp
 * clients derive from one cached base client via newBuilder, and the web UI client layers a cookie
 * jar, a token authenticator and selective logging on top. The token manager receives a fetcher
 * that builds its own short-lived client and Retrofit from the configured sync server. getRetrofit
 * caches one Retrofit instance per base URL under a lock and rebuilds it whenever the URL changes.
 */
package com.lorvinex.smartexp

import android.content.Context
import android.location.Location
import android.net.Uri
import com.lorvinex.auth.SecureCookieJar
import com.lorvinex.auth.TokenAuthenticatorV3
import com.lorvinex.auth.TokenManager
import com.lorvinex.server.SelectiveHttpLoggingInterceptor
import com.lorvinex.server.api.webui.token.TokenParser
import com.lorvinex.server.api.webui.v1.model.adapter.AuthenticateApiResponseAdapter
import com.lorvinex.server.api.webui.v1.model.adapter.UserAdapter
import com.lorvinex.server.api.webui.v3.service.AuthServiceV3
import com.lorvinex.smartexp.db.AppDatabase
import com.lorvinex.util.AppPreferences
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

class AppDataImpl(private val appCtx: Context) : AppData, KoinComponent {

    override var lastLocation: Location? = null

    override var locationEnabled: Boolean = true
    override var storageEnabled: Boolean = true
    override var bluetoothEnabled: Boolean = true

    override var online: Boolean = false

    override var permissionRequestPending = false

    /**
     * Cached Retrofit instance and the base URL it was built for; both are read and written only
     * while holding webUIRetrofitLock.
     */
    private var webUIRetrofit: Retrofit? = null
    private var baseUrl = ""
    private val webUIRetrofitLock = Any()
    private val httpLoggingInterceptor by lazy {
        // Route OkHttp log output through Timber
        HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Timber.tag("OkHttp").i(message)
            }
        }).apply {
            // BODY logs full request and response bodies, so credential headers are redacted to
            // keep them out of the log.
            level = HttpLoggingInterceptor.Level.BODY
            redactHeader("Authorization")
            redactHeader("Cookie")
            redactHeader("Set-Cookie")
        }
    }

    internal val selectiveHttpLoggingInterceptor by lazy {
        // Skip heavy device list endpoints to reduce CPU usage
        SelectiveHttpLoggingInterceptor(httpLoggingInterceptor) { path ->
            when {
                // Returning false excludes the path from logging; matching is by suffix, so any
                // prefix before these endpoints still matches.
                path.endsWith("device/device_tree") -> false
                path.endsWith("device/device_group/tree") -> false
                path.endsWith("device/list") -> false
                path.endsWith("device/configurable_parameters") -> false
                else -> true
            }
        }
    }

    /**
     * Derived clients built with newBuilder share this client's response cache.
     */
    internal val baseOkHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cache(cache)
            .build()
    }

    override val appExecutors by lazy {
        AppExecutors()
    }

    override val tokenManager: TokenManager by lazy {
        // Lazy inject dependencies to avoid circular dependency
        val appPrefs: AppPreferences by inject()

        val manager: TokenManager by inject()

        // Set up token fetcher to get fresh tokens from auth endpoint
        manager.setTokenFetcher {
            try {
                val server = appPrefs.syncServer
                // A null or empty server returns an Error without any network call.
                if (server.isNullOrEmpty()) {
                    return@setTokenFetcher TokenManager.TokenResult.Error("No server configured")
                }

                // Create a temporary auth service for getting tokens
                val authClient = baseOkHttpClient.newBuilder()
                    .cookieJar(secureCookieJar)
                    .addInterceptor(selectiveHttpLoggingInterceptor)
                    .build()

                val authRetrofit = Retrofit.Builder()
                    .baseUrl(server)
                    .client(authClient)
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .build()

                val authService = authRetrofit.create(AuthServiceV3::class.java)

                // Call the auth endpoint
                val response = authService.getAuthToken()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        TokenManager.TokenResult.Success(body.token)
                    } else {
                        TokenManager.TokenResult.Error("Empty response body")
                    }
                } else {
                    // A non-2xx response passes its status code along with the message.
                    TokenManager.TokenResult.Error("Token refresh failed: ${response.code()}", response.code())
                }
            } catch (e: Exception) {
                Timber.e(e, "TokenManager: Exception during token fetch")
                TokenManager.TokenResult.Error(e.message ?: "Unknown error")
            }
        }
        manager
    }

    override val secureCookieJar: SecureCookieJar by lazy {
        // Lazy inject dependencies to avoid circular dependency
        val appPrefs: AppPreferences by inject()
        val tokenParser: TokenParser by inject()

        SecureCookieJar(appPrefs, moshi, tokenParser)
    }

    override val webUIOkHttpClient: OkHttpClient by lazy {
        // The same authenticator instance is registered both as the authenticator and as an
        // application interceptor.
        val tokenAuthenticator = TokenAuthenticatorV3(tokenManager)
        baseOkHttpClient.newBuilder()
            .authenticator(tokenAuthenticator)
            .cookieJar(secureCookieJar)
            .addInterceptor(tokenAuthenticator)
            .addInterceptor(selectiveHttpLoggingInterceptor)
            .build()
    }

    private val cache by lazy {
        // 5 * 1024 * 1024 = 5,242,880 bytes of disk cache under cacheDir/apiResponses.
        Cache(File(appCtx.cacheDir, "apiResponses"), 5 * 1024 * 1024L)
    }

    /**
     * Moshi tries adapters in the order they were added, so the explicit adapters take precedence
     * and the reflective Kotlin factory acts as the fallback.
     */
    override val moshi: Moshi by lazy {
        Moshi.Builder()
            .add(UserAdapter())
            .add(AuthenticateApiResponseAdapter())
            .add(Date::class.java, Rfc3339DateJsonAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
    }

    override val database by lazy {
        AppDatabase.getInstance(appCtx, appExecutors)
    }

    override val repository by lazy {
        DataRepository.getInstance(database, appExecutors)
    }

    /**
     * A null base URL is treated as an empty string.
     */
    override fun getRetrofit(baseUrl: String?): Retrofit {
        var baseUrlSafe = baseUrl ?: ""
        synchronized(webUIRetrofitLock) {
            if (webUIRetrofit == null || this.baseUrl.isEmpty() || this.baseUrl != baseUrlSafe) {
                this.baseUrl = baseUrlSafe
                val uri = Uri.parse(baseUrlSafe).buildUpon()
                    .path("/api/v1/")
                    .build()

                webUIRetrofit = Retrofit.Builder()
                    .client(webUIOkHttpClient)
                    .baseUrl(uri.toString())
                    .addConverterFactory(MoshiConverterFactory.create(moshi).asLenient())
                    .build()
            }
            // The return happens inside the lock, so callers never see a half-built instance.
            return webUIRetrofit!!
        }
    }

    override val applicationScope by lazy {
        // SupervisorJob keeps one failing child coroutine from cancelling its siblings or the
        // scope.
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    override fun clearCache() {
        try {
            // evictAll can throw IOException; the error is logged and swallowed, so clearing the
            // cache never propagates a failure.
            cache.evictAll()
        } catch (e: IOException) {
            Timber.e(e)
        }
    }
}
