package com.lorvinex.testing

import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import com.lorvinex.launcher.AppLauncher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signs in as [startSignedIn] does with the mote search covering channel 15 once; returns when the search has ended. */
fun AppLauncher.startOnline(server: WebUiStandIn) = startOnline(server.url)

/** As above, with the server at [url] (a test's own pass-through in front of the stand-in). */
fun AppLauncher.startOnline(url: String) {
    prepareStart()
    startSignedIn(url)
    waitUntil(30_000) { screen().contains("#device_list_toggle_scan \"Scan\"") }
}

/** Sets the mote search to one round on [channel] (-1: all), as a user sets it in the settings. */
fun prepareStart(channel: Int = 15) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putInt("search_channel", channel).putInt("motesearch_period", 1000).putInt("motesearch_count", 1).commit()
}

/** The phone's network comes back: each network callback the app or its libraries registered hears it. */
fun AppLauncher.networkReturns() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    for (callback in shadowOf(cm).networkCallbacks.toList()) {
        callback.onAvailable(cm.activeNetwork!!)
        callback.onCapabilitiesChanged(cm.activeNetwork!!, cm.getNetworkCapabilities(cm.activeNetwork)!!)
    }
    waitFor(300)
}

/** Whether a row showing [text] can be clicked yet. */
fun AppLauncher.rowClickable(text: String): Boolean {
    var v: android.view.View? = try { findText(text) } catch (e: IllegalArgumentException) { return false }
    while (v != null && !v.isClickable) v = v.parent as? android.view.View
    return v != null
}

/** Lets the app run until [cond] holds; fails with the screen after [ms]. */
fun AppLauncher.waitUntil(ms: Long, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out; screen:\n" + screen())
        waitFor(200)
    }
}
