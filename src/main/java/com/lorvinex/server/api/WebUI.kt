package com.lorvinex.server.api

import com.lorvinex.smartexp.AppData
import com.lorvinex.util.AppPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import kotlin.jvm.JvmStatic

object WebUI : KoinComponent {
    /**
     * Path prefixes for each server API version; each starts and ends with a slash.
     */
    const val API_VERSION_1 = "/api/v1/"
    const val API_VERSION_2 = "/api/v2/"
    const val API_VERSION_3 = "/api/v3/"

    // looked up on each use: this object lives as long as the process, the Koin context may not
    private val appPrefs get() = get<AppPreferences>()
    private val appData get() = get<AppData>()

    @JvmStatic
    fun <S> createService(serviceClass: Class<S>): S {
        // Reads the sync server on each call, so services made earlier keep their old server.
        return appData.getRetrofit(appPrefs.syncServer).create(serviceClass)
    }
}
