/*
 * Dialog preference that only sets the title, message and button texts of the reset-settings
 * confirmation; MainPrefsFragment supplies the dialog that acts on it.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference
import com.lorvinex.smartexp.R

class ResetAppSettingsDialogPreference @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int = R.attr.dialogPreferenceStyle,
        defStyleRes: Int = defStyleAttr
) : DialogPreference(context, attrs, defStyleAttr, defStyleRes) {
    init {
        setDialogTitle(R.string.preference_dialog_title_reset_settings)
        setDialogMessage(R.string.preference_dialog_msg_reset_settings)
        setPositiveButtonText(R.string.reset)
        setNegativeButtonText(R.string.cancel)
    }
}
