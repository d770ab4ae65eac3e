/*
 * Runs a pre-login screen where the user enters a server address and then either signs in with a
 * passkey or continues to password login. Text changes reach afterTextChangedListener, which
 * revalidates the form and starts a debounced passkey-capability check. That check writes one
 * ServerCheckState, which three boolean LiveData mirror. Passkey login fetches request options
 * from LoginRepository, shows the Credential Manager prompt, and sends the signed response to
 * finishLogin, which produces a LoginResult. Password login only validates and normalizes the
 * address, then emits a one-shot navigation Event.
 */
package com.lorvinex.auth.ui.prelogin

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvinex.Event
import com.lorvinex.auth.data.LoginRepository
import com.lorvinex.auth.data.Result
import com.lorvinex.auth.data.model.LoginRequestResponse
import com.lorvinex.auth.ui.login.LoggedInUserView
import com.lorvinex.auth.ui.login.LoginResult
import com.lorvinex.smartexp.R
import com.lorvinex.util.UriUtils
import com.lorvinex.util.ifNotNull
import com.lorvinex.util.onNull
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * serverUrl only seeds the server LiveData. accountType must be non-null for a passkey sign-in to
 * produce a LoggedInUserView. ioDispatcher is used only for the capability check.
 */
class PreLoginViewModel(
    private val loginRepository: LoginRepository,
    serverUrl: String?,
    private val accountType: String?,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * Together with lastPasskeyCapabilityServer, this lets a new address cancel a pending check
     * and lets a repeated normalized address skip the request.
     */
    private var passkeyCapabilityJob: Job? = null
    private var lastPasskeyCapabilityServer: String? = null

    /**
     * Holds the address as typed. loginWithPasskey replaces it with the normalized form before
     * contacting the server.
     */
    val server = MutableLiveData(serverUrl)

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _loginForm = MutableLiveData<PreLoginFormState>()
    val loginFormState: LiveData<PreLoginFormState> = _loginForm

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    private val _shouldNavigate = MutableLiveData<Event<String>>()
    val shouldNavigate: LiveData<Event<String>> = _shouldNavigate

    /**
     * Each mediator below is true for exactly one state, so at most one is true at a time. In IDLE
     * and SUCCESS_PASSKEY_DISABLED all three are false.
     */
    private val _serverCheckState = MutableLiveData(ServerCheckState.IDLE)
    val passkeyAvailable = MediatorLiveData<Boolean>().apply {
        addSource(_serverCheckState) { state ->
            value = state == ServerCheckState.SUCCESS_PASSKEY_ENABLED
        }
    }
    val passkeyCheckLoading = MediatorLiveData<Boolean>().apply {
        addSource(_serverCheckState) { state ->
            value = state == ServerCheckState.LOADING
        }
    }
    val serverCheckFailed = MediatorLiveData<Boolean>().apply {
        addSource(_serverCheckState) { state ->
            value = state == ServerCheckState.ERROR
        }
    }

    /**
     * A preset server gets its form state and passkey check before any typing happens.
     */
    init {
        this.server.value?.let {
            loginDataChanged(it)
            updatePasskeyAvailability(it)
        }
    }

    /**
     * loading is set at once. The failure branches clear it, while the Success branch leaves it
     * true into the credential prompt.
     */
    fun loginWithPasskey(context: Context) {
        _loading.value = true
        if (!isServerValid(server.value)) {
            _loading.value = false
            _loginForm.value = PreLoginFormState(R.string.invalid_server)
            return
        }

        // server.value cannot be null here, because isServerValid returns false for null.
        val normalizedServer = normalizeServerUrl(server.value!!)
        this.server.value = normalizedServer

        viewModelScope.launch {
            when (val requestOptionsResult =
                loginRepository.getLoginPasskeyRequest(normalizedServer)) {
                is Result.Success -> {
                    startCredentialAuth(context, requestOptionsResult.data)
                }

                is Result.Error -> {
                    _loading.value = false
                    if (requestOptionsResult.hasException()) {
                        _loginResult.value = LoginResult(requestOptionsResult.exception?.message)
                    } else {
                        _loginResult.value = LoginResult(requestOptionsResult.errorStrRes)
                    }
                }

                else -> {
                    _loading.value = false
                    _loginResult.value = LoginResult(R.string.error_login_failed)
                }
            }
        }
    }

    /**
     * The requestId from the options response is kept so finishLogin can match the signed
     * assertion to the request that started it.
     */
    private fun startCredentialAuth(
        context: Context,
        requestOptionsResponse: LoginRequestResponse
    ) {
        val credentialManager = CredentialManager.create(context)
        val credentialRequest = GetPublicKeyCredentialOption(requestOptionsResponse.json)

        val getPublicKeyCredentialRequestBuilder =
            GetCredentialRequest.Builder().addCredentialOption(credentialRequest)
                .setPreferImmediatelyAvailableCredentials(false)

        viewModelScope.launch {
            // On a GetCredentialException, handlePassKeyFailure clears loading and publishes the
            // exception message, and return@launch stops this coroutine before sign-in is
            // attempted.
            val getPublicKeyCredentialResponse: GetCredentialResponse = try {
                _loading.value = true
                credentialManager.getCredential(
                    context = context,
                    request = getPublicKeyCredentialRequestBuilder.build(),
                )
            } catch (e: GetCredentialException) {
                handlePassKeyFailure(e)
                return@launch
            }

            try {
                handlePasskeySignIn(
                    requestOptionsResponse.requestId,
                    getPublicKeyCredentialResponse
                )
            } catch (e: GetCredentialException) {
                handlePassKeyFailure(e)
            }
        }
    }

    private fun handlePassKeyFailure(e: GetCredentialException) {
        _loading.value = false
        _loginResult.value = LoginResult(e.message)
    }

    /**
     * Launches its own coroutine for finishLogin, so the caller's coroutine finishes right after
     * this returns.
     */
    private fun handlePasskeySignIn(
        resultId: String,
        getPublicKeyCredentialResponse: GetCredentialResponse
    ) {
        ifNotNull(server.value, accountType) { server, type ->
            _loading.value = false
            val credential = getPublicKeyCredentialResponse.credential
            // Any other credential type publishes no result, and loading stays false as set just
            // above.
            if (credential is PublicKeyCredential) {
                val authenticationResponseJson = credential.authenticationResponseJson
                viewModelScope.launch {
                    _loading.value = true
                    _loginResult.value = try {
                        when (val result =
                            loginRepository.finishLogin(resultId, authenticationResponseJson, server)) {
                            is Result.Success -> LoginResult(
                                LoggedInUserView(
                                    server,
                                    "",
                                    "",
                                    result.data.token,
                                    type,
                                    UriUtils.getHost(server) ?: ""
                                )
                            )

                            is Result.Error -> if (result.hasException()) {
                                LoginResult(result.exception?.message)
                            } else {
                                LoginResult(result.errorStrRes)
                            }

                            else -> LoginResult(R.string.error_login_failed)
                        }
                    } catch (e: Exception) {
                        LoginResult(e.message)
                    }
                    _loading.value = false
                }
            }

        }.onNull {
            Timber.e("Login failed, missing data")
            _loginResult.value = LoginResult(R.string.error_login_failed)
        }
    }

    /**
     * toString turns a null server into the text "null" before validation. The navigation event is
     * posted and carries the normalized address.
     */
    fun loginWithPassword() {
        val server = server.value.toString()
        if (!isServerValid(server)) {
            _loginForm.value = PreLoginFormState(R.string.invalid_server)
            return
        }
        val normalizedServer = normalizeServerUrl(server)
        _shouldNavigate.postValue(Event(normalizedServer))
    }

    /**
     * Sets either a valid state or the invalid_server error, so the form never keeps a stale
     * result.
     */
    fun loginDataChanged(server: String) {
        if (isServerValid(server)) {
            _loginForm.value = PreLoginFormState(isDataValid = true)
        } else {
            _loginForm.value = PreLoginFormState(R.string.invalid_server)
        }
    }

    /**
     * An invalid address resets the state to IDLE, cancels any pending check and forgets the last
     * server, so fixing the address later triggers a fresh check.
     */
    private fun updatePasskeyAvailability(rawServer: String) {
        if (!isServerValid(rawServer)) {
            _serverCheckState.value = ServerCheckState.IDLE
            passkeyCapabilityJob?.cancel()
            lastPasskeyCapabilityServer = null
            return
        }

        val normalized = normalizeServerUrl(rawServer)
        if (normalized == lastPasskeyCapabilityServer) {
            return
        }
        lastPasskeyCapabilityServer = normalized

        passkeyCapabilityJob?.cancel()
        _serverCheckState.value = ServerCheckState.LOADING
        // Each new address cancels the previous job. The 250 ms delay therefore acts as a
        // debounce: only an address left unchanged for that long reaches the repository. The job
        // uses postValue because it runs on ioDispatcher.
        passkeyCapabilityJob = viewModelScope.launch(ioDispatcher) {
            delay(250)
            when (val capabilityResult = loginRepository.isPasskeyEnabled(normalized)) {
                is Result.Success -> {
                    _serverCheckState.postValue(
                        if (capabilityResult.data) ServerCheckState.SUCCESS_PASSKEY_ENABLED
                        else ServerCheckState.SUCCESS_PASSKEY_DISABLED
                    )
                }

                is Result.Error -> {
                    Timber.w(capabilityResult.exception, "Passkey capability check failed")
                    _serverCheckState.postValue(ServerCheckState.ERROR)
                }
            }
        }
    }

    /**
     * Uses the platform's WEB_URL pattern, which accepts addresses with or without a scheme.
     */
    private fun isServerValid(server: String?): Boolean {
        if (server != null) {
            return Patterns.WEB_URL.matcher(server).matches()
        }
        return false
    }

    private fun normalizeServerUrl(rawServer: String): String {
        var normalized = rawServer

        if (!Pattern.compile("(?i:http|https)://.*").matcher(normalized).matches()) {
            normalized = "https://$normalized"
        }

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length - 1)
        }

        return normalized
    }

    /**
     * Reads server.value rather than the Editable, so it acts on whatever the LiveData holds when
     * the callback fires. An empty string stands in for null.
     */
    var afterTextChangedListener: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // ignore
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // ignore
        }

        override fun afterTextChanged(s: Editable) {
            val currentServer = server.value ?: ""
            loginDataChanged(currentServer)
            updatePasskeyAvailability(currentServer)
        }
    }
}
