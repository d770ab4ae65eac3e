/*
 * Builds the advanced settings screen from the advanced_preferences XML and keeps it in step with
 * stored values. onCreatePreferences loads the screen, sets input rules and change checks on
 * single preferences, fills two summaries and drops the local certificate switch.
 * onSharedPreferenceChanged then sends each changed key to a summary refresh, to
 * processConfChange, or to renewing the link's DSec. Summaries and the settings level are read
 * from AppPreferences, not from the widgets.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.lorvinex.smartexp.prefs

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.documentfile.provider.DocumentFile
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

import com.lorvinex.communication.Communication
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.FileUtils
import com.lorvinex.util.HexInputFilter
import com.lorvinex.util.HexMinMaxInputFilter
import com.lorvinex.util.ThemeHelper
import com.lorvinex.util.Utility
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File
import java.util.regex.PatternSyntaxException

import org.koin.android.ext.android.getKoinScope

import timber.log.Timber

class AdvancedPrefsFragment: MainPrefsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Resolved from the Koin scope on first access and then reused; the synchronized lazy gives
     * concurrent first reads one instance.
     */
    private val appPrefs by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<AppPreferences>()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.advanced_preferences, rootKey)

        findPreference<EditTextPreference>("my_addr")?.apply {
            // The summary shows the stored address from AppPreferences, not the edited text, as
            // four uppercase hex digits: 0x1A shows as 001A.
            summaryProvider = Preference.SummaryProvider<EditTextPreference> { _ ->
                getString(
                    R.string.preference_summary_address, "%04X".format(appPrefs.myAddress)
                )
            }
            setOnBindEditTextListener {
                it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // Filters act in array order: hex characters only, at most four, forced to upper
                // case, then HexMinMaxInputFilter with the bounds 1 and 0xFFFE.
                it.filters = arrayOf(
                    HexInputFilter(),
                    InputFilter.LengthFilter(4),
                    InputFilter.AllCaps(),
                    HexMinMaxInputFilter(1, 0xFFFE)
                )
            }
        }
        findPreference<RegexpDefaultEditTextPreference>("connector_bt_name_pattern")?.apply {
            // Compiling the new text is the only check; the compiled Regex is thrown away.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                try {
                    Regex(newValue.toString())
                } catch (e: PatternSyntaxException) {
                    Timber.e(e)
                    Toast.makeText(requireContext(), R.string.preference_error_connector_bluetooth_name_pattern, Toast.LENGTH_LONG).show()
                    // Returning false keeps the old pattern, so an entry such as "[abc" raises the
                    // toast and is never stored.
                    return@OnPreferenceChangeListener false
                }
                return@OnPreferenceChangeListener true
            }
        }
        findPreference<ListPreference>("theme")?.apply {
            // The theme is applied before the value is saved; returning true lets the new choice
            // be stored.
            setOnPreferenceChangeListener { _, newValue ->
                ThemeHelper.applyTheme(newValue.toString())
                true
            }
        }
        // Both summaries are filled once here from stored values; later changes refresh them
        // through onSharedPreferenceChanged.
        updatePhotoAutoSavePreferenceSummary()
        updateDeveloperModePreferenceSummary()
        // The local certificate switch is not offered on this screen
        findPreference<SwitchPreferenceCompat>("use_local_cert")?.also { preference ->
            val target = preferenceScreen.findPreference<PreferenceScreen>("advanced_preferences")
            target?.removePreference(preference)
        }

    }
    
    /**
     * Only the listed keys act; any other key, or a null key, passes through the when with no
     * effect.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "enable_advanced_conf" -> {
                processConfChange()
            }
            "enable_image_autosave", "image_autosave_dir_uri" -> {
                updatePhotoAutoSavePreferenceSummary()
            }
            "enable_developer_conf" -> {
                updateDeveloperModePreferenceSummary()
                // Developer mode changes both the summary and the recorded settings level.
                processConfChange()
            }
            "my_addr" -> {
                Timber.e("change MY_ADDR to %04X", appPrefs.myAddress)
                // the link's DSec takes the phone's address when made, so it is made anew
                Communication.getInstance(javaClass.canonicalName)?.refreshDSec()
                // Lookup and release use the same tag, this class's canonical name; refreshDSec is
                // skipped when getInstance gives null, but the release still runs.
                Communication.releaseInstance(javaClass.canonicalName)
            }
        }
    }

    private fun updateDeveloperModePreferenceSummary() {
        findPreference<EnableDeveloperConfDialogPreference>("enable_developer_conf")?.apply {
            summary = if (appPrefs.enableDeveloperConf) {
                getString(R.string.preference_summary_enable_developer_conf_on)
            } else {
                getString(R.string.preference_summary_enable_developer_conf_off)
            }
        }
    }

    private fun updatePhotoAutoSavePreferenceSummary() {
        findPreference<ImageAutoSaveDialogPreference>("image_autosave_preference")?.apply {
            val pathName = run {
                var pathName: String? = getString(R.string.no_directory_chosen)
                val uri: Uri? = appPrefs.imageAutosaveDirUri
                if (uri != null) {
                    pathName = FileUtils.getFullPathFromUri(uri, requireContext().applicationContext)
                    // When the resolved path is only the separator "/", the tree document's own
                    // name is shown instead; if fromTreeUri gives null, "/" stays.
                    if (File.separator == pathName) {
                        DocumentFile.fromTreeUri(requireContext().applicationContext, uri)?.also {
                            pathName = it.name
                        }
                    }
                }
                return@run pathName
            }
            summary = if (appPrefs.enableImageAutosave) {
                // A null path becomes an empty string in the enabled summary.
                Utility.getText(requireContext(), R.string.preference_summary_image_autosave_enabled, pathName.orEmpty())
            } else {
                Utility.getText(requireContext(), R.string.preference_summary_image_autosave_disabled)
            }
        }
    }

    private fun processConfChange() {
        // Reruns the accessed device's parameter filter with an empty constraint; each safe call
        // stops quietly when a link is missing, and the level is recorded regardless.
        SmartApp.instance().getAccessedDevice()?.confParamsAdapter?.getFilter()?.filter("")
        recordSettingsLevel()
    }

    private fun updateFullPhotoPreferenceIcon() {
        val fullPhotoPref = preferenceScreen.findPreference<SwitchPreferenceCompat>("load_full_image") ?: return
        if (fullPhotoPref.isChecked) {
            fullPhotoPref.setIcon(R.drawable.ic_full_photo_24)
        } else {
            fullPhotoPref.setIcon(R.drawable.ic_thumbnail_24)
        }
    }

    private fun recordSettingsLevel() {    
        // Developer outranks advanced: developer on with advanced off still records "developer",
        // and only both off records "basic".
        FirebaseAnalytics.getInstance(requireContext().applicationContext)
            .setUserProperty(
                "settings_level",
                if (appPrefs.enableDeveloperConf) {
                    "developer"
                } else {
                    if (appPrefs.enableAdvancedConf) {
                        "advanced"
                    } else {
                        "basic"
                    }
                }
            )
    }

    override val title: Int
        /**
         * Gives MainPrefsFragment the advanced_preferences string as the screen title.
         */
        @StringRes get() = titleId

    companion object {
        private val titleId = R.string.advanced_preferences
    }
}
