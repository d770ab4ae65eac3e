/*
 * Confirmation dialog for resetting settings. A positive close clears the app preferences, writes
 * the defaults from the three preference XML files, and then calls the app's apocalypse method.
 */
package com.lorvinex.smartexp.prefs

import android.os.Bundle
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceManager
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.util.AppPreferences
import org.koin.android.ext.android.inject

class ResetAppSettingsPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {
    private val appPrefs: AppPreferences by inject()

    companion object {
        @JvmStatic
        fun newInstance(key: String?) =
                ResetAppSettingsPreferenceDialogFragmentCompat().apply {
                    // The key is stored under "key", the argument the preference dialog base class
                    // reads to find its preference.
                    arguments = Bundle(1).apply { putString("key", key) }
                }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            appPrefs.clear()
            // Passing true makes the defaults apply again instead of being skipped because they
            // were already read once.
            PreferenceManager.setDefaultValues(requireContext().applicationContext, R.xml.main_preferences, true)
            PreferenceManager.setDefaultValues(requireContext().applicationContext, R.xml.advanced_preferences, true)
            PreferenceManager.setDefaultValues(requireContext().applicationContext, R.xml.developer_preferences, true)
            SmartApp.instance().apocalypse()
        }
    }
}
