package com.lorvinex.server.api

import com.lorvinex.smartexp.AppData
import com.lorvinex.util.AppPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.jvm.JvmStatic

object WebUI : KoinComponent {
    /**
     * Path prefixes for each server API version; each starts and ends with a slash.
     */
    const val API_VERSION_1 = "/api/v1/"
    const val API_VERSION_2 = "/api/v2/"
    const val API_VERSION_3 = "/api/v3/"

    private val appPrefs by inject<AppPreferences>()
    private val appData by inject<AppData>()

    @JvmStatic
    fun <S> createService(serviceClass: Class<S>): S {
        // Reads the sync server on each call, so services made earlier keep their old server.
        return appData.getRetrofit(appPrefs.syncServer).create(serviceClass)
    }
}
