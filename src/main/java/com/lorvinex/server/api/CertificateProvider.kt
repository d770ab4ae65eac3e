package com.lorvinex.server.api

import com.lorvinex.smartexp.AppData
import com.lorvinex.util.AppPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.jvm.JvmStatic

object CertificateProvider : KoinComponent {
    private val appPrefs by inject<AppPreferences>()
    private val appData by inject<AppData>()

    @JvmStatic
    fun <S> createService(serviceClass: Class<S>): S {
        // Reads the sync server from preferences on every call, so a changed server applies to
        // later services.
        return appData.getRetrofit(appPrefs.syncServer).create(serviceClass)
    }
}
