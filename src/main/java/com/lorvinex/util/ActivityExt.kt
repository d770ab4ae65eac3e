/*
 * Builds a ViewModelFactory for an activity from four dependencies resolved in the activity's Koin
 * scope, the application object and its accessed device, plus an optional account type.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.lorvinex.util

import androidx.appcompat.app.AppCompatActivity
import com.lorvinex.ViewModelFactory
import com.lorvinex.auth.data.LoginRepository
import com.lorvinex.feature.certFetching.CertFetchingRepository
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.SmartApp
import org.koin.android.ext.android.getKoinScope

fun AppCompatActivity.getViewModelFactory(accountType: String? = null): ViewModelFactory {
    // Each lazy delegate is read in the constructor call below, so all four are resolved on every
    // call.
    val prefs: AppPreferences by lazy { getKoinScope().get() }
    val appData: AppData by lazy { getKoinScope().get() }
    val loginRepository: LoginRepository by lazy { getKoinScope().get() }
    val certFetchingRepository: CertFetchingRepository by lazy { getKoinScope().get() }
    val fragment = this

    val application = applicationContext as SmartApp
    return ViewModelFactory(prefs, appData, loginRepository, certFetchingRepository,
        application, application.getAccessedDevice(), accountType, fragment)
}
