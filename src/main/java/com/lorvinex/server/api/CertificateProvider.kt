package com.lorvinex.server.api

import com.lorvinex.smartexp.AppData
import com.lorvinex.util.AppPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import kotlin.jvm.JvmStatic

object CertificateProvider : KoinComponent {
    // looked up on each use: this object lives as long as the process, the Koin context may not
    private val appPrefs get() = get<AppPreferences>()
    private val appData get() = get<AppData>()

    @JvmStatic
    fun <S> createService(serviceClass: Class<S>): S {
        // Reads the sync server from preferences on every call, so a changed server applies to
        // later services.
        return appData.getRetrofit(appPrefs.syncServer).create(serviceClass)
    }
}
