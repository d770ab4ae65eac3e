/*
 * Runs the dialog that switches developer configuration on or off. Each button listener records
 * which button was pressed, and onDialogClosed acts on that record, not on positiveResult. Disable
 * clears the flag, Enable sets it only for the correct code, and Cancel changes nothing. A
 * snackbar is shown only after a successful enable or disable.
 */
package com.lorvinex.smartexp.prefs

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.util.AppPreferences
import java.util.Calendar
import org.koin.android.ext.android.inject
import timber.log.Timber

class EnableDeveloperConfPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {
  private val appPrefs: AppPreferences by inject()
  private var userEdit: EditText? = null
  /**
   * Holds a DialogInterface button constant; the initial 0 matches none of them.
   */
  private var whichButtonClicked: Int = 0

  override fun onBindDialogView(view: View) {
    super.onBindDialogView(view)
    // Reset on every bind, so closing without a button, for example with Back, takes the disable
    // branch.
    whichButtonClicked = DialogInterface.BUTTON_NEGATIVE
    userEdit = view.findViewById(R.id.enable_dev_conf_secret_edit)
  }

  override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
    super.onPrepareDialogBuilder(
      builder
        .setTitle(R.string.preference_dialog_title_enable_developer_conf)
        .setNeutralButton(R.string.cancel) { _, which -> whichButtonClicked = which }
        .setPositiveButton(R.string.enable) { _, which -> whichButtonClicked = which }
        .setNegativeButton(R.string.disable) { _, which -> whichButtonClicked = which })


  }

  override fun onDialogClosed(positiveResult: Boolean) {
    val resultMessage: Int? = when (whichButtonClicked) {
      DialogInterface.BUTTON_NEGATIVE -> {
        appPrefs.enableDeveloperConf = false
        R.string.developer_mode_disabled
      }
      DialogInterface.BUTTON_POSITIVE -> {
        // The unlock code is the current year plus 740000
        val thisYear = Calendar.getInstance().get(Calendar.YEAR) + 740000
        // Empty or non-numeric text becomes 0, which can never match the expected code.
        val input = try {
          userEdit?.text.toString().toInt()
        } catch (e: Exception) {
          0
        }
        if (thisYear == input) {
          appPrefs.enableDeveloperConf = true
          R.string.developer_mode_enabled
        } else {
          Timber.e("input:$input te:${userEdit?.text}")
          // A wrong code also clears the flag; the null result means no snackbar is shown.
          appPrefs.enableDeveloperConf = false
          null
        }
      }
      else -> {
        null
      }
    }

    resultMessage?.let {
      SmartApp.instance().activity?.showSnackbar(it)
    }
  }

  companion object {
    /**
     * Stores the preference key under ARG_KEY, where the base dialog fragment looks it up to find
     * its preference.
     */
    fun newInstance(key: String?): EnableDeveloperConfPreferenceDialogFragmentCompat =
      EnableDeveloperConfPreferenceDialogFragmentCompat().apply {
        arguments = Bundle(1).apply {
          putString(ARG_KEY, key)
        }
      }
  }
}
