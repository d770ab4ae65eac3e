/*
 * Rewrites the cache policy of each outgoing OkHttp request, depending on whether AppData reports
 * the app as online.
 */
package com.lorvinex.server

import com.lorvinex.smartexp.AppData
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class OfflineResponseCacheInterceptor : Interceptor, KoinComponent {
	private val appData: AppData by inject()

	override fun intercept(chain: Interceptor.Chain): Response {
		val noCacheHdr = chain.request().header("No-Offline-Cache")

		// requests flagged with No-Offline-Cache are passed on unchanged
		val request = if (noCacheHdr != null && noCacheHdr.toBoolean()) {
			Timber.v("Offline cache not applied")
			chain.request()
		} else {
			Timber.v("Offline cache applied")
			if (appData.online) {
				// when online - request with max-age=10 seconds
				chain.request().newBuilder()
					.removeHeader("No-Offline-Cache")
					.cacheControl(CacheControl.Builder().maxAge(10, TimeUnit.SECONDS).build())
					.build()
			} else {
				// when offline - cache only, with max-stale = 7 days
				chain.request().newBuilder()
					.removeHeader("No-Offline-Cache")
					.cacheControl(CacheControl.Builder().onlyIfCached().maxStale(7, TimeUnit.DAYS).build())
					.build()
			}
		}
		return chain.proceed(request)
	}
}
