/*
 * Loads the profile screen's data and publishes it through private MutableLiveData fields, each
 * exposed as a read-only LiveData. loadProfile first reads the local certificate name from
 * preferences. It then decides login from the token manager together with a non-empty sync server.
 * When logged in, it starts a coroutine that fetches the user and the accessible workspaces
 * concurrently and maps the responses onto the LiveData. loadJob links successive calls, so a new
 * load cancels the previous one before starting.
 */
package com.lorvinex.auth.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorvinex.server.api.webui.v1.model.User
import com.lorvinex.server.api.webui.v3.service.AuthServiceV3
import com.lorvinex.smartexp.AppData
import com.lorvinex.util.AppPreferences

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val appData: AppData,
    private val appPrefs: AppPreferences
) : ViewModel() {

    private val _user = MutableLiveData<User>()
    val user: LiveData<User> = _user

    private val _showWorkspaceButton = MutableLiveData<Boolean>()
    val showWorkspaceButton: LiveData<Boolean> = _showWorkspaceButton

    private val _isLoggedIn = MutableLiveData<Boolean>()
    val isLoggedIn: LiveData<Boolean> = _isLoggedIn

    private val _hasLocalCert = MutableLiveData<Boolean>()
    val hasLocalCert: LiveData<Boolean> = _hasLocalCert

    private val _localCertName = MutableLiveData<String?>()
    val localCertName: LiveData<String?> = _localCertName

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    private val _currentWorkspaceName = MutableLiveData<String?>()
    val currentWorkspaceName: LiveData<String?> = _currentWorkspaceName

    /**
     * Holds the latest load coroutine; it is cancelled before each new launch so an older load
     * stops writing results.
     */
    private var loadJob: Job? = null

    fun loadProfile() {
        // сбросить состояние локального сертификата
        _hasLocalCert.value = appPrefs.dsecCertName != null
        _localCertName.value = appPrefs.dsecCertName

        // Both conditions must hold: a valid token with a null or empty sync server still counts
        // as logged out.
        val loggedIn = appData.tokenManager.isLoggedIn() && !appPrefs.getSyncServer().isNullOrEmpty()
        _isLoggedIn.value = loggedIn

        // The logged-out path resets the workspace state and loading synchronously; user and error
        // keep their previous values.
        if (!loggedIn) {
            _showWorkspaceButton.value = false
            _currentWorkspaceName.value = null
            _loading.value = false
            return
        }

        loadJob?.cancel()
        _loading.value = true
        // viewModelScope dispatches on the main thread, so the .value assignments inside are
        // main-thread writes.
        loadJob = viewModelScope.launch {
            try {
                val serverUrl = appPrefs.getSyncServer()
                if (!serverUrl.isNullOrEmpty()) {
                    val retrofit = appData.getRetrofit(serverUrl)
                    val service = retrofit.create(AuthServiceV3::class.java)
                    // Both requests start before either is awaited, so they run in parallel on IO;
                    // as children of viewModelScope rather than loadJob, they are not cancelled
                    // with loadJob.
                    val meDef = viewModelScope.async(Dispatchers.IO) { service.me() }
                    val workspacesDef = viewModelScope.async(Dispatchers.IO) { service.listAccessibleWorkspaces() }

                    val selectedWorkspaceId = appData.tokenManager.getWorkspaceId()
                    val meResp = meDef.await()
                    val workspacesResp = workspacesDef.await()

                    // A failed or empty response only sets the error, e.g. "Failed to load
                    // profile: 401", and leaves user unchanged.
                    if (meResp.isSuccessful && meResp.body() != null) {
                        _user.value = meResp.body()
                    } else {
                        _error.value = "Failed to load profile: ${meResp.code()}"
                    }

                    if (workspacesResp.isSuccessful && workspacesResp.body() != null) {
                        val workspaceOutput = workspacesResp.body()!!
                        // For example, an empty workspace list with hasRoleBasedAccess true still
                        // shows the button.
                        _showWorkspaceButton.value = workspaceOutput.usersWorkspaces.isNotEmpty() || workspaceOutput.hasRoleBasedAccess

                        _currentWorkspaceName.value =
                            if (selectedWorkspaceId == null) {
                                null
                            } else {
                                // The name is null when the selected id matches no entry in
                                // usersWorkspaces.
                                workspaceOutput.usersWorkspaces.find { it.id == selectedWorkspaceId }?.name
                            }
                    } else {
                        _showWorkspaceButton.value = false
                        _currentWorkspaceName.value = null
                    }
                } else {
                    _error.value = "Server URL is missing"
                    _loading.value = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Exceptions thrown by the requests surface here through await, e.g. network
                // failures.
                _error.value = "Error: ${e.message}"
            } finally {
                // Clears loading on success or exception; a cancelled job leaves it to the load that replaced it.
                if (isActive) _loading.value = false
            }
        }
    }
}
