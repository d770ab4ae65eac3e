/*
 * Shows the main settings screen built from the main_preferences XML, with app preferences and app
 * data injected through Koin. On create it registers itself as a change listener on the default
 * shared preferences, and onDestroyView removes it again. Each resume sets the activity title and
 * shows or hides the developer section according to the stored flag. Clicks on two keys either
 * open the firmware image screen or clear the cache. Custom dialog preferences are sent to
 * matching dialog fragments that target this fragment.
 */
package com.lorvinex.smartexp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.commit
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.lorvinex.modeluge.FirmwareImagesManagementFragment
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.util.AppPreferences
import org.koin.android.ext.android.inject
import timber.log.Timber

open class MainPrefsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private val appPrefs: AppPreferences by inject()
    private val appData: AppData by inject()

    /**
     * Subclasses override this string resource to show a different title, which onResume sets on
     * the activity.
     */
    @StringRes
    protected open val title = R.string.menu_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the application context's default preferences, the same store that onDestroyView
        // unregisters from.
        PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
                .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume (${hashCode()}) title ${getString(title)}")
        SmartApp.instance().activity.setCustomTitle(title)

        // Done on every resume as well as in onCreatePreferences, so a change to
        // enableDeveloperConf made while this screen was paused shows when it returns.
        preferenceScreen.findPreference<Preference>("developer")?.isVisible = appPrefs.enableDeveloperConf
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("onCreateView (${hashCode()})")
        requireActivity().invalidateOptionsMenu()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bottom system-bar inset becomes padding so the last preferences are not drawn under
        // the navigation bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Apply the bottom system bar inset as padding to the view.
            v.updatePadding(bottom = systemBars.bottom)
            windowInsets
        }
    }

    override fun onDestroyView() {
        Timber.d("onDestroyView (${hashCode()})")
        PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
                .unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroyView()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.main_preferences, rootKey)
        preferenceScreen.findPreference<Preference>("developer")?.isVisible = appPrefs.enableDeveloperConf
        // The summary is recomputed from the current value. "-1" picks the all-channels text, and
        // any other value, e.g. "3", is formatted into the default-channel text.
        findPreference<ListPreference>("search_channel")?.apply {
            // Update channel pref summary
            summaryProvider = Preference.SummaryProvider<ListPreference> { pref ->
                getString(
                        if (pref.value == "-1") {
                            R.string.preference_summary_default_channel_all
                        } else {
                            R.string.preference_summary_default_channel
                        }, pref.value
                )
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        Timber.i("onPreferenceTreeClick: ${preference.key}")
        when (preference.key) {
            "manage_firmware_images" -> with(requireActivity()) {
                // Reuses a firmware fragment already registered under the tag, or creates one. It
                // then replaces the bottom container and goes on the back stack, so Back returns
                // to settings.
                var fragment = supportFragmentManager.findFragmentByTag("image_management_fragment") as? FirmwareImagesManagementFragment
                if (fragment == null) {
                    fragment = FirmwareImagesManagementFragment()
                    Timber.i("onPreferenceTreeClick: add FirmwareImagesManagementFragment")
                }
                supportFragmentManager.commit {
                    replace(R.id.bottom_fragment_space, fragment, "image_management_fragment")
                    addToBackStack(null)
                }
            }
            "clear_cache" -> {
                appData.clearCache()
                SmartApp.instance().activity.showSnackbar(R.string.preference_cache_cleared)
            }
        }
        // Runs even for the keys handled above, so the default handling for the clicked preference
        // still applies.
        return super.onPreferenceTreeClick(preference)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // A DefaultEditTextPreference gets a dialog only for the Bluetooth name pattern key, with
        // the string resource passed as its default. Every other unmatched preference falls
        // through to the superclass.
        val fragment = when (preference) {
            is EnableDeveloperConfDialogPreference ->
                EnableDeveloperConfPreferenceDialogFragmentCompat.newInstance(preference.key)
            is ImageAutoSaveDialogPreference ->
                ImageAutoSavePreferenceDialogFragmentCompat.newInstance(preference.key)
            is ClearDatabaseDialogPreference ->
                ClearDatabasePreferenceDialogFragmentCompat.newInstance(preference.key)
            is ResetAppSettingsDialogPreference ->
                ResetAppSettingsPreferenceDialogFragmentCompat.newInstance(preference.key)
            is DefaultEditTextPreference -> when (preference.key) {
                "connector_bt_name_pattern" ->
                    DefaultEditTextPreferenceDialogFragmentCompat.newInstance(
                            preference.key, context?.getString(R.string.DEF_CONNECTOR_BT_NAME_PATTERN)
                    )
                else -> null
            }
            else -> null
        }
        if (fragment != null) {
            // The target fragment lets the dialog find its preference. The tag is the one the
            // preference library uses for its own dialogs.
            @Suppress("DEPRECATION")
            fragment.setTargetFragment(this, 0)
            fragment.show(parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
