package com.lorvinex.auth.ui.prelogin

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import com.lorvinex.EventObserver
import com.lorvinex.auth.ui.login.LoginActivity
import com.lorvinex.auth.ui.login.onLoggedIn
import com.lorvinex.auth.ui.offline.OfflineModeActivity
import com.lorvinex.smartexp.BaseActivity
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.databinding.ActivityPreLoginBinding
import com.lorvinex.util.getViewModelFactory

/**
 * First login screen: the server address, then passkey or password login, or offline use. It is
 * also the AccountAuthenticator's activity; its extras (the authenticator response, ACCOUNT_TYPE,
 * AUTH_TOKEN_TYPE, IS_ADDING_ACCOUNT, ACCOUNT_NAME) are passed on to the login screen.
 */
class PreLoginActivity : BaseActivity() {

    private val viewModel: PreLoginViewModel by viewModels {
        getViewModelFactory(getString(R.string.app_account_type))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityPreLoginBinding.inflate(layoutInflater)
        binding.lifecycleOwner = this
        binding.setViewmodel(viewModel)
        setContentView(binding.root)

        // getAuthToken names the account whose login is asked for
        intent.getStringExtra("ACCOUNT_NAME")?.let { binding.accountName.text = it }

        viewModel.shouldNavigate.observe(this, EventObserver { server ->
            val loginIntent = Intent(this, LoginActivity::class.java)
            loginIntent.putExtras(intent)
            loginIntent.putExtra(LoginActivity.EXTRA_SERVER, server)
            startActivity(loginIntent)
        })

        // The passkey login ends here; the password login ends in LoginActivity.
        viewModel.loginResult.observe(this) { result ->
            result.success?.let { onLoggedIn(it, appPrefs, tokenManager) }
            result.error?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
            result.errorMsg?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        }

        binding.useOfflineMode.setOnClickListener {
            startActivity(Intent(this, OfflineModeActivity::class.java))
        }
    }
}
