/*
 * An Android Service that builds one AccountAuthenticator and returns its binder to every client
 * that binds.
 */
package com.lorvinex.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lorvinex.auth.AccountAuthenticator

class AuthenticatorService : Service() {
    private lateinit var mAuthenticator: AccountAuthenticator

    override fun onCreate() {
        mAuthenticator = AccountAuthenticator(this@AuthenticatorService)
    }

    /**
     * The lateinit field relies on onCreate running before onBind.
     */
    override fun onBind(intent: Intent): IBinder? = mAuthenticator.iBinder
}
