/*
 * Edit-text preference dialog with a third, neutral rollback button that restores a default value.
 * The neutral click only records its button code; onDialogClosed then takes the typed text on a
 * positive close or the default on rollback. Either value must pass the preference's change
 * listener before it is stored, so a validator can still refuse a rolled-back value.
 */
package com.lorvinex.smartexp.prefs

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.EditTextPreferenceDialogFragmentCompat

import com.lorvinex.smartexp.R

class DefaultEditTextPreferenceDialogFragmentCompat(private val defaultValue: String? = null):
    EditTextPreferenceDialogFragmentCompat() {

    /**
     * Set to the neutral button's code when it is clicked; 0 matches no DialogInterface button, so
     * a plain cancel stores nothing.
     */
    private var whichButtonClicked: Int = 0
    private var editText: EditText? = null

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        builder.setNeutralButton(R.string.rollback) { _: DialogInterface?, which: Int ->
            whichButtonClicked = which
        }
        super.onPrepareDialogBuilder(builder)
    }

    override fun onBindDialogView(view: View) {
        editText = view.findViewById(android.R.id.edit)
        super.onBindDialogView(view)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult || whichButtonClicked == DialogInterface.BUTTON_NEUTRAL) {
            val preference = preference as EditTextPreference
            // The arguments are read first because they survive the fragment being recreated,
            // while the constructor value is then back to its null default.
            val value = if (positiveResult) editText?.text.toString() else arguments?.getString(ARG_DEFAULT_VALUE) ?: defaultValue
            if (preference.callChangeListener(value)) {
                preference.text = value
            }
        }
    }

    companion object {
        private const val ARG_DEFAULT_VALUE = "default_value"

        fun newInstance(key: String?, defaultValue: String?): DefaultEditTextPreferenceDialogFragmentCompat = DefaultEditTextPreferenceDialogFragmentCompat(defaultValue).apply {
            arguments = Bundle(2).apply {
                putString(ARG_KEY, key)
                putString(ARG_DEFAULT_VALUE, defaultValue)
            }
        }
    }
}
