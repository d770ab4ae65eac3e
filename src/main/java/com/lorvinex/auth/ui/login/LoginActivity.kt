package com.lorvinex.auth.ui.login

import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.IntentCompat
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import com.lorvinex.auth.TokenManager
import com.lorvinex.auth.ui.workspace.WorkspacePickerActivity
import com.lorvinex.smartexp.BaseActivity
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.databinding.ActivityLoginBinding
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.getViewModelFactory
import timber.log.Timber

/**
 * Password login for the server chosen on the pre-login screen (extra EXTRA_SERVER). The
 * authenticator extras of PreLoginActivity are passed on to this activity.
 */
class LoginActivity : BaseActivity() {

    companion object {
        const val EXTRA_SERVER = "SERVER"
    }

    private val viewModel: LoginViewModel by viewModels {
        getViewModelFactory(getString(R.string.app_account_type))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = DataBindingUtil.inflate<ActivityLoginBinding>(layoutInflater, R.layout.activity_login, null, false, null)
        binding.lifecycleOwner = this
        binding.setViewmodel(viewModel)
        setContentView(binding.root)

        if (savedInstanceState == null) {
            intent.getStringExtra(EXTRA_SERVER)?.let { viewModel.setServerFromIntent(it) }
        }

        viewModel.loginResult.observe(this) { result ->
            result.success?.let { onLoggedIn(it, appPrefs, tokenManager) }
            result.error?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
            result.errorMsg?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        }
    }
}

/**
 * Ends a login, by password or by passkey: stores the server and user, sets the token, creates the
 * Android account as SessionValidator does (or refreshes its user data), answers the
 * AccountManager request that started the login, if any, and goes on to the workspace picker.
 */
internal fun Activity.onLoggedIn(user: LoggedInUserView, appPrefs: AppPreferences, tokenManager: TokenManager) {
    appPrefs.syncServer = user.server
    appPrefs.syncUser = user.username
    tokenManager.setToken(user.token)

    try {
        val accountManager = AccountManager.get(this)
        val accounts = accountManager.getAccountsByType(user.accountType)
        if (accounts.isEmpty()) {
            val userData = Bundle()
            userData.putString("web_server_address", user.server)
            userData.putString("web_server_user_name", user.username)
            accountManager.addAccountExplicitly(Account(user.accountName, user.accountType), null, userData)
        } else {
            // Only one account is allowed; logout keeps it but clears its server address.
            accountManager.setUserData(accounts[0], "web_server_address", user.server)
            accountManager.setUserData(accounts[0], "web_server_user_name", user.username)
        }
    } catch (e: Exception) {
        Timber.e(e, "Could not create the account")
    }

    IntentCompat.getParcelableExtra(intent, AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, AccountAuthenticatorResponse::class.java)
        ?.onResult(bundleOf(AccountManager.KEY_ACCOUNT_NAME to user.accountName, AccountManager.KEY_ACCOUNT_TYPE to user.accountType))

    val workspaceIntent = Intent(this, WorkspacePickerActivity::class.java)
    // CLEAR_TASK drops the login screens, so Back from the picker does not return to them
    workspaceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    startActivity(workspaceIntent)
    finish()
}
