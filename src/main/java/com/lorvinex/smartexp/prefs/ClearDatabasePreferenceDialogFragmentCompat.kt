/*
 * Asks for confirmation and then wipes the local database. newInstance stores the preference key
 * under ARG_KEY, where the base dialog fragment looks up its preference, and a positive close
 * starts the wipe.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.lorvinex.smartexp.prefs

import android.os.Bundle

import androidx.preference.PreferenceDialogFragmentCompat

import com.lorvinex.smartexp.AppData

import kotlinx.coroutines.launch

import org.koin.android.ext.android.getKoinScope

import timber.log.Timber

class ClearDatabasePreferenceDialogFragmentCompat: PreferenceDialogFragmentCompat() {

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            Timber.i("clear everything")
            // Launched in the application-wide scope, not the fragment's, so the wipe can keep
            // running after the dialog is gone; a negative close does nothing.
            appData.applicationScope.launch {
                appData.repository.clearLocalDatabase()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(key: String?): ClearDatabasePreferenceDialogFragmentCompat = ClearDatabasePreferenceDialogFragmentCompat().apply {
            arguments = Bundle(1).apply {
                putString(ARG_KEY, key)
            }
        }
    }
    
    private val appData by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<AppData>();
    }
}
