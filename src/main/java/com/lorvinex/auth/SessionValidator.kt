/*
 * Checks the web session on an IO coroutine by requesting the current user's profile. A successful
 * reply with a username makes sure an account of the app's type exists. A 401 or 403 invalidates
 * the token manager, clears the cookie jar and posts SessionExpiredEvent. Other codes and
 * exceptions are only logged. An AtomicBoolean lets one validation run at a time and is released
 * when the coroutine ends.
 */
package com.lorvinex.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import com.lorvinex.event.SessionExpiredEvent
import com.lorvinex.server.api.WebUI
import com.lorvinex.server.api.webui.v3.service.AuthServiceV3
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.R
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.UriUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

object SessionValidator : KoinComponent {
    private fun log(): Timber.Tree = Timber.tag("SV|AUTH")

    // looked up on each use: this object lives as long as the process, the Koin context may not
    private val appData: AppData get() = get()
    private val appPrefs: AppPreferences get() = get()

    /**
     * With a plain Job, a failing child would cancel the scope and every later launch; the catch
     * inside the coroutine keeps exceptions from reaching it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private val isValidating = AtomicBoolean(false)

    /**
     * Validate session with backend
     */
    @JvmStatic
    @JvmOverloads
    fun validateSession(context: Context, force: Boolean = false) {
        // Check if server is configured
        if (appPrefs.syncServer.isNullOrEmpty()) {
            log().d("SessionValidator: No server configured")
            // A missing server address is reported the same way as an expired session.
            // Offline use with a local certificate needs no server (SmartexpActivity.createNewComm).
            if (appPrefs.dsecCertName == null) EventBus.getDefault().post(SessionExpiredEvent("no_server_configured"))
            return
        }

        // Prevent concurrent validations
        if (!isValidating.compareAndSet(false, true)) {
            // A call made while another is running is dropped, not queued.
            log().d("SessionValidator: Validation already in progress")
            return
        }

        // The flag stays set until the finally below, which runs after the network call has
        // finished.
        scope.launch {
            try {
                log().d("SessionValidator: Validating session...")

                // Try to get current user profile
                val authService = WebUI.createService(AuthServiceV3::class.java)
                val response = authService.me()

                if (response.isSuccessful) {
                    log().d("SessionValidator: Session is valid (user: ${response.body()?.username})")

                    // Session is valid - check if account exists
                    val username = response.body()?.username
                    if (username != null) {
                        val accountManager = AccountManager.get(context)
                        val accountType = context.getString(R.string.app_account_type)
                        val accounts = accountManager.getAccountsByType(accountType)

                        // An account is created only when none of this type exists; an existing
                        // account is not compared with the username or the server.
                        if (accounts.isEmpty()) {
                            // Account missing - create it
                            if (appPrefs.syncServer != null) {
                                log().d("SessionValidator: Account missing, creating it...")
                                // The account name is the server URL's host. A null host makes !!
                                // throw, which the catch below logs, and no account is added.
                                val accountName = UriUtils.getHost(appPrefs.syncServer)!!
                                val account = Account(accountName, accountType)
                                val userData = Bundle()
                                userData.putString(
                                    "web_server_address",
                                    appPrefs.syncServer
                                )
                                userData.putString("web_server_user_name", username)
                                accountManager.addAccountExplicitly(account, null, userData)
                            }
                        }
                    }

                } else if (response.code() == 401 || response.code() == 403) {
                    log().w("SessionValidator: Session expired (code: ${response.code()})")

                    // Clear session data
                    appData.tokenManager.invalidate()
                    appData.secureCookieJar.clearAllCookies()
                    EventBus.getDefault().post(SessionExpiredEvent("session_expired"))

                } else {
                    log().w("SessionValidator: Unexpected response code: ${response.code()}")
                }


            } catch (e: Exception) {
                // Network and other errors leave the session as it is and post no event.
                log().e(e, "SessionValidator: Error validating session")
            } finally {
                // This runs even after an exception, so a failed attempt does not block later
                // validations.
                isValidating.set(false)
            }
        }
    }

}
