/*
 * Holds a named session's token. Callers set it through saveToken and clear it through invalidate,
 * and subclasses supply refreshToken.
 */
package com.lorvinex.server

import android.content.Context
import java.io.IOException
import timber.log.Timber

abstract class Session(val name: String, private var tokenPrefix: String = "") {
	/**
	 * The prefix is added on each read, so rawToken is stored without it. A null token stays null.
	 */
	val token: String? get() = rawToken?.let { tokenPrefix + it }
	protected var rawToken: String? = null

	val isLoggedIn: Boolean get() = rawToken != null

	@Throws(IOException::class)
	abstract fun refreshToken(context: Context): String?

	open fun saveToken(rawToken: String?) {
		Timber.d("$name session: set session token")
		this.rawToken = rawToken
	}

	open fun invalidate(context: Context) {
		rawToken = null
	}
}
