/*
 * Builds the developer settings screen from developer_preferences XML. The two motesearch text
 * fields get a number-only keyboard and a summary showing their stored text. The use_local_cert
 * switch is taken off the developer_screen group.
 */
package com.lorvinex.smartexp.prefs

import android.os.Bundle
import android.text.InputType
import androidx.preference.EditTextPreference
import androidx.preference.EditTextPreference.OnBindEditTextListener
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.lorvinex.smartexp.R

class DeveloperPrefsFragment : MainPrefsFragment() {
  /**
   * Shared by both numeric fields; it runs each time an edit dialog binds its EditText and only
   * sets the keyboard type.
   */
  private val onBindEditTextListener = OnBindEditTextListener {
    it.inputType = InputType.TYPE_CLASS_NUMBER
  }

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    setPreferencesFromResource(R.xml.developer_preferences, rootKey)
    findPreference<EditTextPreference>("motesearch_period")?.apply {
      setOnBindEditTextListener(onBindEditTextListener)
      // The provider is asked again whenever the value changes, so the summary always shows the
      // current text.
      summaryProvider = Preference.SummaryProvider<EditTextPreference> {
        getString(R.string.preference_summary_motesearch_period, it.text)
      }
    }

    findPreference<EditTextPreference>("motesearch_count")?.apply {
      setOnBindEditTextListener(onBindEditTextListener)
      summaryProvider = Preference.SummaryProvider<EditTextPreference> {
        getString(R.string.preference_summary_motesearch_count, it.text)
      }
    }

    // The local certificate switch is never offered on this screen
    findPreference<SwitchPreferenceCompat>("use_local_cert")?.let {
      // If no developer_screen is found, the switch stays on the screen.
      val screen = preferenceScreen.findPreference<PreferenceScreen>("developer_screen")
      screen?.removePreference(it)
    }
  }

  /**
   * Exposes the companion's string resource id as this screen's title.
   */
  override val title = Companion.title

  companion object {
    private val title = R.string.developer_preferences
  }
}
