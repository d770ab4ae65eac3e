/*
 * Serves the platform account manager for this app's account type, turning add-account and token
 * requests into an Intent that opens PreLoginActivity instead of answering them directly.
 * addAccount refuses when an account of the requested type already exists, so at most one such
 * account is added through it. The response object travels in the Intent so the opened screen can
 * report the result back. Every other operation returns null or a fixed answer.
 */
package com.lorvinex.auth

import android.Manifest
import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.lorvinex.auth.ui.prelogin.PreLoginActivity
import com.lorvinex.smartexp.R
import org.koin.core.component.KoinComponent
import timber.log.Timber

class AccountAuthenticator(private val mContext: Context) : AbstractAccountAuthenticator(
    mContext
), KoinComponent {
    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<String>?
    ): Bundle? {
        // Reports false for any requested feature list, so every feature check on these accounts
        // fails.
        val result = Bundle()
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
        return result
    }

    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String,
        requiredFeatures: Array<String>?,
        options: Bundle?
    ): Bundle? {
        Timber.d("addAccount: type=$accountType, features=${requiredFeatures.contentToString()}, options=$options")
        // The missing permission is only logged, and the method goes on either way.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.GET_ACCOUNTS)
            != PackageManager.PERMISSION_GRANTED
        ) Timber.d("GET_ACCOUNTS permission not present.")
        val accounts = AccountManager.get(mContext).getAccountsByType(accountType)
        // allow only one account
        if (accounts.isNotEmpty()) {
            val result = Bundle()
            result.putInt(AccountManager.KEY_ERROR_CODE, 400)
            result.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.resources.getString(R.string.one_account_allowed))
            return result
        }
        val result = Bundle()
        val i = Intent(mContext, PreLoginActivity::class.java)
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        i.putExtra("ACCOUNT_TYPE", accountType)
        i.putExtra("AUTH_TOKEN_TYPE", authTokenType)
        i.putExtra("IS_ADDING_ACCOUNT", true)
        // Needed because the Intent may be started from a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        result.putParcelable(AccountManager.KEY_INTENT, i)
        return result
    }

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        options: Bundle?
    ): Bundle? {
        return null
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle?
    ): Bundle {
        Timber.d("getAuthToken: account=$account, authTokenType=$authTokenType")
        // No token is ever returned here; the caller always gets an Intent carrying the account
        // name so the login screen can sign in that account, and unlike addAccount it does not set
        // the adding flag.
        val result = Bundle()
        val i = Intent(mContext, PreLoginActivity::class.java)
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        i.putExtra("ACCOUNT_TYPE", account.type)
        i.putExtra("AUTH_TOKEN_TYPE", authTokenType)
        i.putExtra("ACCOUNT_NAME", account.name)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        result.putParcelable(AccountManager.KEY_INTENT, i)
        return result
    }

    override fun getAuthTokenLabel(authTokenType: String?): String? {
        return null
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {
        return null
    }

    override fun editProperties(
        response: AccountAuthenticatorResponse?,
        accountType: String?
    ): Bundle? {
        return null
    }
}
