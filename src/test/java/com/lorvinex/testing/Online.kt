package com.lorvinex.testing

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.preference.PreferenceManager
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.lorvinex.launcher.AppLauncher
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Signs in as [startSignedIn] does, on a phone that is online: WorkManager runs in the app's own
 * process as the manifest's startup provider starts it, and the mote search covers channel 15
 * once; returns when the search has ended.
 */
fun AppLauncher.startOnline(server: WebUiStandIn) {
    val app = RuntimeEnvironment.getApplication()
    // as on a phone, the app runs in its default process, named after the package
    ShadowApplication.setProcessName(app.packageName)
    app.applicationInfo.processName = app.packageName
    // a network with internet access, as WorkManager's network constraint asks
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet())
    prepareStart()
    startSignedIn(server)
    waitUntil(30_000) { screen().contains("#device_list_toggle_scan \"Scan\"") }
}

/**
 * Sets the mote search to one round on [channel] (-1: all), as a user sets it in the settings, and
 * starts WorkManager as the manifest's startup provider starts it on a phone.
 */
fun prepareStart(channel: Int = 15) {
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putInt("search_channel", channel).putInt("motesearch_period", 1000).putInt("motesearch_count", 1).commit()
    if (!WorkManager.isInitialized())
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
}

/** The phone's network comes back: each network callback the app or its libraries registered hears it. */
fun AppLauncher.networkReturns() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    for (callback in shadowOf(cm).networkCallbacks.toList()) {
        callback.onAvailable(cm.activeNetwork!!)
        callback.onCapabilitiesChanged(cm.activeNetwork!!, internet())
    }
    waitFor(300)
}

private fun internet(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
    shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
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
