/*
 * Declares one access point for app-wide services and shared mutable state: executors, database,
 * repository, JSON, auth tokens and cookies, HTTP clients, and flags for connectivity, permissions
 * and hardware availability.
 */
package com.lorvinex.smartexp

import android.location.Location
import com.lorvinex.auth.SecureCookieJar
import com.lorvinex.auth.TokenManager
import com.lorvinex.smartexp.db.AppDatabase
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Interface to all of the app's data.
 */
interface AppData {
    val appExecutors: AppExecutors

    val database: AppDatabase

    val repository: DataRepository

    val moshi: Moshi

    val tokenManager: TokenManager

    val secureCookieJar: SecureCookieJar

    val webUIOkHttpClient: OkHttpClient

    /**
     * Takes a possibly null server; how null is handled is left to each implementation.
     */
    fun getRetrofit(syncServer: String?): Retrofit

    val applicationScope: CoroutineScope

    var permissionRequestPending: Boolean

    var online: Boolean

    var bluetoothEnabled: Boolean

    var locationEnabled: Boolean

    var storageEnabled: Boolean

    /**
     * Nullable, so readers must handle the case where no location is stored.
     */
    var lastLocation: Location?

    fun clearCache()
}
