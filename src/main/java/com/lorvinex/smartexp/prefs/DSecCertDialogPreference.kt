/*
 * Defines a dialog preference for loading a certificate file. Its constructor falls back to the
 * standard dialog preference style and sets the dialog title and the load and cancel button
 * labels.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet

import androidx.preference.DialogPreference

import com.lorvinex.smartexp.R

class DSecCertDialogPreference @JvmOverloads constructor(context: Context,
                                                         attrs: AttributeSet?,
                                                         defStyleAttr: Int = R.attr.dialogPreferenceStyle,
                                                         defStyleRes: Int = defStyleAttr) : DialogPreference(context, attrs, defStyleAttr, defStyleRes) {
    init {
        setDialogTitle(R.string.preference_dialog_title_dsec_cert)
        setPositiveButtonText(R.string.load)
        setNegativeButtonText(R.string.cancel)
    }
}
