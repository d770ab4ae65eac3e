/*
 * Drives a workspace picker screen: it fetches the workspaces the user may enter from the sync
 * server and sends the user's choice back, exposing results as LiveData. Both methods read the
 * server from preferences, build an AuthServiceV3 client through appData, run the request on the
 * IO dispatcher, then set LiveData back on the main thread. They share the loading flag and the
 * error stream. A token is emitted only after a successful selection.
 */
package com.lorvinex.auth.ui.workspace

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorvinex.server.api.webui.v3.model.Workspace
import com.lorvinex.server.api.webui.v3.service.AuthServiceV3
import com.lorvinex.smartexp.AppData
import com.lorvinex.util.AppPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkspacePickerViewModel(
    private val appData: AppData,
    private val appPrefs: AppPreferences
) : ViewModel() {

    private val _workspaces = MutableLiveData<List<Workspace>>()
    val workspaces: LiveData<List<Workspace>> = _workspaces

    /**
     * Starts false, so observers see no role-based access until a load succeeds.
     */
    private val _hasRoleBasedAccess = MutableLiveData<Boolean>(false)
    val hasRoleBasedAccess: LiveData<Boolean> = _hasRoleBasedAccess

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    /**
     * Set only when a pick or exit call succeeds with a body, so a new value can serve as the
     * signal to move on.
     */
    private val _token = MutableLiveData<String>()
    val token: LiveData<String> = _token

    fun loadWorkspaces() {
        // Set before launching so progress shows at once; using value means the caller must be on
        // the main thread.
        _loading.value = true
        viewModelScope.launch {
            try {
                val server = appPrefs.getSyncServer()
                // A null or empty server stops before any request, and the earlier workspace list
                // is kept.
                if (server.isNullOrEmpty()) {
                    _error.value = "Server URL is missing"
                    _loading.value = false
                    return@launch
                }
                
                val retrofit = appData.getRetrofit(server)
                val service = retrofit.create(AuthServiceV3::class.java)
                
                // Only the call runs on IO; withContext resumes on the main dispatcher before
                // LiveData is written.
                val response = withContext(Dispatchers.IO) {
                    service.listAccessibleWorkspaces()
                }
                
                // Needs both a 2xx code and a body: a 204 with no body falls to the else branch as
                // "Failed to load workspaces: 204".
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    _workspaces.value = result.usersWorkspaces
                    _hasRoleBasedAccess.value = result.hasRoleBasedAccess
                    
                    if (result.usersWorkspaces.isEmpty() && !result.hasRoleBasedAccess) {
                    }
                } else {
                    _error.value = "Failed to load workspaces: ${response.code()}"
                }
            } catch (e: Exception) {
                // The message can be null, giving "Error: null".
                _error.value = "Error: ${e.message}"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Passing null calls exitWorkspace instead of pickWorkspace; both results are read the same
     * way.
     */
    fun selectWorkspace(workspaceId: Long?) {
         _loading.value = true
         viewModelScope.launch {
            try {
               val server = appPrefs.getSyncServer()
               if (server.isNullOrEmpty()) {
                   _error.value = "Server URL is missing"
                   _loading.value = false
                   return@launch
               }
               val retrofit = appData.getRetrofit(server)
               val service = retrofit.create(AuthServiceV3::class.java)
               
               // No workspace id means leaving the current workspace
               val response = if (workspaceId != null) {
                   withContext(Dispatchers.IO) { service.pickWorkspace(workspaceId) }
               } else {
                   withContext(Dispatchers.IO) { service.exitWorkspace() }
               }
               
               if (response.isSuccessful && response.body() != null) {
                   // Replaces any earlier token.
                   _token.value = response.body()!!.token
               } else {
                   _error.value = "Failed to pick workspace: ${response.code()}"
               }
            } catch (e: Exception) {
                _error.value = "Error: ${e.message}"
            } finally {
                _loading.value = false
            }
         }
    }
}
