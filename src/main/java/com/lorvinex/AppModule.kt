/*
 * Koin module that builds the app-wide singletons: a preferences object seeded with defaults from
 * the app's resources, app data, token and settings managers, and repositories for location, login
 * and certificate fetching. Each `single` block runs lazily on its first request and its result is
 * reused afterwards. `AppPreferences` is configured once inside its own block before it is handed
 * out, so anything that resolves it from Koin sees it already initialised.
 */
package com.lorvinex

import android.content.Context
import com.lorvinex.auth.TokenManager
import com.lorvinex.auth.data.LoginDataSource
import com.lorvinex.auth.data.LoginRepository
import com.lorvinex.data.LocationRepository
import com.lorvinex.feature.certFetching.CertFetchingDataSource
import com.lorvinex.feature.certFetching.CertFetchingRepository
import com.lorvinex.server.api.webui.token.TokenParser
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.AppDataImpl
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SettingsManager
import com.lorvinex.smartexp.SettingsManagerImpl
import com.lorvinex.util.AppPreferences
import com.google.android.gms.location.LocationServices
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    single {
        // The preferences are configured here, inside the provider, so that the first resolution
        // also runs `init` with the resource defaults. The argument order must match the `init`
        // signature.
        AppPreferences.init(
            androidApplication() as Context,
            androidApplication().resources.getInteger(R.integer.DEF_SEARCH_CHANNEL),
            androidApplication().resources.getString(R.string.DEF_CONNECTOR_BT_NAME_PATTERN),
            androidApplication().resources.getBoolean(R.bool.DEF_LOAD_FULL_IMAGE),
            androidApplication().resources.getBoolean(R.bool.DEF_SHOW_PIR_GRID),
            androidApplication().resources.getBoolean(R.bool.DEF_TRACE_SHOW_LQI),
            androidApplication().resources.getBoolean(R.bool.DEF_ENABLE_DEVICE_UPGRADES),
            androidApplication().resources.getBoolean(R.bool.DEF_ENABLE_ADVANCED_CONF),
            androidApplication().resources.getBoolean(R.bool.DEF_ENABLE_DEVELOPER_CONF),
            androidApplication().resources.getInteger(R.integer.DEF_MOTESEARCH_PERIOD),
            androidApplication().resources.getInteger(R.integer.DEF_MOTESEARCH_COUNT),
            androidApplication().resources.getString(R.string.DEF_THEME),
            androidApplication().resources.getBoolean(R.bool.DEF_ENABLE_IMAGE_AUTOSAVE),
            androidApplication().resources.getInteger(R.integer.DEF_JPEG_QUALITY).toByte(),
            androidApplication().resources.getBoolean(R.bool.DEF_ENABLE_LOCATION_AUTOSAVE),
            androidApplication().resources.getBoolean(R.bool.DEF_SHOW_SIREN_WARNING),
            androidApplication().resources.getBoolean(R.bool.DEF_SHOW_DEVICE_CHANNEL),
            androidApplication().resources.getBoolean(R.bool.DEF_ENABLE_SERVER_SYNC),
            androidApplication().resources.getBoolean(R.bool.DEF_USE_LOCAL_CERT),
            androidApplication().resources.getBoolean(R.bool.DEF_FETCH_DEVICE_CERT_FOR_KEX)
        )
        // The object itself is the singleton value, so it is returned only after `init` has
        // completed.
        AppPreferences
    }
    // Bound to the `AppData` interface, so consumers must request `AppData`, not `AppDataImpl`.
    single<AppData> { AppDataImpl(androidApplication()) }
    // `get()` resolves the constructor's dependency from this Koin graph by type when the parser
    // is first requested.
    single { TokenParser(get()) }
    single { TokenManager() }
    single<SettingsManager> { SettingsManagerImpl() }
    // The fused location client is built from the Android context once and shared through the
    // single repository.
    single { LocationRepository(LocationServices.getFusedLocationProviderClient(androidContext())) }
    single { LoginRepository(LoginDataSource()) }
    single { CertFetchingRepository(CertFetchingDataSource()) }
}
