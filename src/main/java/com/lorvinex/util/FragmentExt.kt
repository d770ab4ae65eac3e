/*
 * Builds a new ViewModelFactory each time the property is read, taking AppPreferences, AppData,
 * LoginRepository and CertFetchingRepository from the fragment's Koin scope and pairing them with
 * the application object as SmartApp. The file-level opt-in covers the Koin internal API used in
 * the getter.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.lorvinex.util

import androidx.fragment.app.Fragment
import com.lorvinex.ViewModelFactory
import com.lorvinex.auth.data.LoginRepository
import com.lorvinex.feature.certFetching.CertFetchingRepository
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.SmartApp
import org.koin.android.ext.android.getKoinScope

val Fragment.viewModelFactory: ViewModelFactory
    get() {
        // Each lazy is read at once in the constructor call, so every dependency is resolved on
        // every property read. Resolution follows argument order: preferences, app data, login,
        // then certificate fetching.
        val appPreferencesLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoinScope().get<AppPreferences>()
        }

        val appDataLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoinScope().get<AppData>()
        }

        val certfetchingRepositoryLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoinScope().get<CertFetchingRepository>()
        }

        val loginRepositoryLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoinScope().get<LoginRepository>()
        }

        // requireContext throws if the fragment is not attached, and the cast throws if the
        // application class is not SmartApp.
        val app: SmartApp = requireContext().applicationContext as SmartApp
        return ViewModelFactory(
            appPreferencesLazy.value,
            appDataLazy.value,
            loginRepositoryLazy.value,
            certfetchingRepositoryLazy.value,
            app,
            app.accessedDevice,
            owner = this,
        )
    }
