/*
 * Backs the login screen. Server, username and password live in mutable LiveData that the view can
 * write, and each text edit re-runs validation, which publishes a LoginFormState. login()
 * normalises the server URL and username, writes them back, calls the repository inside
 * viewModelScope, and publishes a LoginResult while the loading flag is raised. login() does not
 * consult loginFormState itself.
 */
package com.lorvinex.auth.ui.login

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvinex.auth.data.LoginRepository
import com.lorvinex.auth.data.Result
import com.lorvinex.smartexp.R
import com.lorvinex.util.UriUtils
import com.lorvinex.util.ifNotNull
import com.lorvinex.util.onNull
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import timber.log.Timber

class LoginViewModel(private val loginRepository: LoginRepository,
                     serverUrl: String?, user: String?, private val accountType: String?) : ViewModel() {
    val server = MutableLiveData(serverUrl)
    val username = MutableLiveData(user)
    val password = MutableLiveData("")
    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading
    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm
    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    fun setServerFromIntent(serverUrl: String) {
        server.value = serverUrl
    }

    fun login() {
        server.value.ifNotNull(username.value, password.value, accountType) { serverSuggestion, username, pwd, accType ->
            // Add https:// if missing and trim the user name
            var server: String = serverSuggestion
            if (!Pattern.compile("(?i:http|https)://.*").matcher(server).matches())
                 server = "https://$server".also { this.server.value = it }
            // The username is trimmed only when it has surrounding whitespace, so " bob " becomes
            // "bob", and the trimmed value is written back to its LiveData.
            val user = if (username != username.trim()) this.username.apply { value = username.trim() }.value!! else username
            // Can be launched in a separate asynchronous job
            viewModelScope.launch {
                _loading.value = true
                // try is an expression, so a thrown exception still yields a LoginResult, and the
                // loading flag below is cleared on both paths.
                _loginResult.value = try {
                    val result = loginRepository.login(server, user, pwd)
                    when {
                        result is Result.Success -> LoginResult(LoggedInUserView(
                                server, user, pwd, result.data.token,
                                accType,
                                UriUtils.getHost(server) ?: ""
                        ))
                        // An error that carries an exception reports its message text; otherwise
                        // the string resource id from the result is used.
                        result is Result.Error -> if (result.hasException()) LoginResult(result.exception?.message) else LoginResult(result.errorStrRes)
                        else -> LoginResult(R.string.error_login_failed)
                    }
                } catch (e: Exception) {
                    LoginResult(e.message)
                }
                _loading.value = false

            }
        }.onNull {
            Timber.e("Login failed, missing data")
            // This fallback publishes the generic login-failure resource without contacting the
            // repository.
            _loginResult.value = LoginResult(R.string.error_login_failed)
        }
    }

    /**
     * Validates the login form input and publishes the resulting form state.
     */
    fun loginDataChanged(server: String, username: String, password: String) {
        // Checks run in the order server, username, password, and only the first failing field
        // gets an error. Fixing one field can therefore reveal the next error.
        if (!isServerValid(server)) {
            _loginForm.value = LoginFormState(serverError = R.string.invalid_server)
        } else if (!isUserNameValid(username)) {
            _loginForm.value = LoginFormState(usernameError = R.string.invalid_username)
        } else if (!isPasswordValid(password)) {
            _loginForm.value = LoginFormState(passwordError = R.string.invalid_password)
        } else {
            _loginForm.value = LoginFormState(isDataValid = true)
        }
    }

    // Username validation check
    private fun isUserNameValid(username: String?): Boolean {
        return (username?.trim()?.isNotEmpty() ?: false)
    }

    // Server validation check
    private fun isServerValid(server: String?): Boolean {
        return if (server != null) {
            Patterns.WEB_URL.matcher(server).matches()
        } else {
            false
        }
    }

    // Password validation check
    private fun isPasswordValid(password: String?): Boolean {
        // Whitespace-only passwords are rejected, but login() sends the password untrimmed.
        return (password?.trim()?.isNotEmpty() ?: false)
    }

    var afterTextChangedListener: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // ignore
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // ignore
        }

        // The edited text s is ignored and validation reads the LiveData values, so they must
        // already hold the new text when this runs.
        override fun afterTextChanged(s: Editable) {
            loginDataChanged(
                    server.value ?: "",
                   username.value ?: "",
                    password.value ?: ""
            )
        }
    }
}
