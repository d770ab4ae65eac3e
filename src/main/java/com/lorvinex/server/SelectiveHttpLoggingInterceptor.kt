/*
 * Runs the given HttpLoggingInterceptor only for requests whose encoded URL path passes shouldLog.
 * Other requests go on unlogged.
 */
package com.lorvinex.server

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

// HttpLoggingInterceptor wrapper with path check
class SelectiveHttpLoggingInterceptor(
	private val delegate: HttpLoggingInterceptor,
	private val shouldLog: (String) -> Boolean
) : Interceptor {
	override fun intercept(chain: Interceptor.Chain): Response {
		// encodedPath keeps percent-escapes, so shouldLog must match the escaped text.
		val path = chain.request().url.encodedPath
		return if (shouldLog(path)) delegate.intercept(chain) else chain.proceed(chain.request())
	}
}
