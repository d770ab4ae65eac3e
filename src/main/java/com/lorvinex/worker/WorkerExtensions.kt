/*
 * Decides whether server sync may start: it needs a logged-in token manager and a non-null,
 * non-empty syncServer preference, and it logs which condition failed.
 */
package com.lorvinex.worker

import com.lorvinex.smartexp.AppData
import com.lorvinex.util.AppPreferences
import timber.log.Timber

fun AppData.canSyncWithServer(appPrefs: AppPreferences): Boolean {
    val isLoggedIn = tokenManager.isLoggedIn()
    val hasServer = !appPrefs.syncServer.isNullOrEmpty()
    return if (isLoggedIn && hasServer) {
        true
    } else {
        Timber.w("Sync not allowed: isLoggedIn=$isLoggedIn, hasServer=$hasServer")
        false
    }
}
