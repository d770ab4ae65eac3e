/*
 * Creates the app's screen view models from one set of shared dependencies, and returns them by
 * type to `ViewModelProvider` together with a `SavedStateHandle`. Each `when` branch tests the
 * requested class and calls the matching constructor. The first matching branch wins, and any
 * unlisted class throws. Device-screen models also receive the optional device and the handle,
 * while login and workspace models take values read from preferences.
 */
package com.lorvinex

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import com.lorvinex.alarm.AlarmViewModel
import com.lorvinex.auth.data.LoginRepository
import com.lorvinex.auth.ui.login.LoginViewModel
import com.lorvinex.auth.ui.prelogin.PreLoginViewModel
import com.lorvinex.auth.ui.profile.ProfileViewModel
import com.lorvinex.auth.ui.workspace.WorkspacePickerViewModel
import com.lorvinex.claiming.ClaimingViewModel
import com.lorvinex.feature.certFetching.CertFetchingRepository
import com.lorvinex.modem_log.ModemLogViewModel
import com.lorvinex.motesearch.MoteSearchViewModel
import com.lorvinex.reboot.RebootViewModel
import com.lorvinex.rtc.RtcViewModel
import com.lorvinex.siren.SirenViewModel
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.device.Device
import com.lorvinex.util.AppPreferences
import kotlinx.coroutines.Dispatchers

/**
 * `device` and `accountType` default to null, and they are passed through unchanged to the models
 * that take them. `owner` and `defaultArgs` feed the saved-state machinery of the base class.
 */
class ViewModelFactory(
    private val appPrefs: AppPreferences,
    private val appData: AppData,
    private val loginRepository: LoginRepository,
    private val certFetchingRepository: CertFetchingRepository,
    private val appContext: SmartApp,
    private val device: Device? = null,
    private val accountType: String? = null,
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle? = null
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    /**
     * The cast is unchecked because `T` is erased at runtime. Only the preceding
     * `isAssignableFrom` test links the constructed instance to the requested class. `key` is not
     * used in choosing a model.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle
    ): T = when {
        // `isAssignableFrom` is true when `modelClass` is the listed class or one of its
        // supertypes. A request for a shared supertype therefore returns the first listed model in
        // this order.
        modelClass.isAssignableFrom(AlarmViewModel::class.java) -> {
            AlarmViewModel(device, appPrefs, appContext, handle) as T
        }
        modelClass.isAssignableFrom(RebootViewModel::class.java) -> {
            RebootViewModel(device, appPrefs, appContext, handle) as T
        }
        modelClass.isAssignableFrom(RtcViewModel::class.java) -> {
            RtcViewModel(device, appPrefs, appContext, handle) as T
        }
        modelClass.isAssignableFrom(SirenViewModel::class.java) -> {
            SirenViewModel(device, appPrefs, appContext, handle) as T
        }
        // The server and user are read from preferences when the model is created, not each time
        // the model uses them.
        modelClass.isAssignableFrom(LoginViewModel::class.java) -> {
            LoginViewModel(
                loginRepository,
                appPrefs.syncServer,
                appPrefs.syncUser,
                accountType
            ) as T
        }
        // Unlike the login model, this one is also given `Dispatchers.IO` as a constructor
        // argument.
        modelClass.isAssignableFrom(PreLoginViewModel::class.java) -> {
            PreLoginViewModel(
                loginRepository,
                appPrefs.syncServer,
                accountType,
                Dispatchers.IO
            ) as T
        }
        // The workspace and profile models take no `SavedStateHandle`, so the handle passed to
        // `create` is dropped for them.
        modelClass.isAssignableFrom(WorkspacePickerViewModel::class.java) -> {
            WorkspacePickerViewModel(appData, appPrefs) as T
        }
        modelClass.isAssignableFrom(ProfileViewModel::class.java) -> {
            ProfileViewModel(appData, appPrefs) as T
        }
        modelClass.isAssignableFrom(ModemLogViewModel::class.java) -> {
            ModemLogViewModel(device, appPrefs, appContext, handle) as T
        }
        modelClass.isAssignableFrom(MoteSearchViewModel::class.java) -> {
            MoteSearchViewModel(appPrefs, appContext) as T
        }
        modelClass.isAssignableFrom(ClaimingViewModel::class.java) -> {
            // The claiming model is the only one given the certificate-fetching repository.
            ClaimingViewModel(appPrefs, certFetchingRepository, appContext) as T
        }
        else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
