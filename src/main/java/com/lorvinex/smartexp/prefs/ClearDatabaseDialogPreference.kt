/*
 * Declares a DialogPreference whose dialog title and its clear and cancel button labels are set in
 * init, after the superclass has read the XML attributes, so they replace any given there.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet

import androidx.preference.DialogPreference

import com.lorvinex.smartexp.R

class ClearDatabaseDialogPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = R.attr.dialogPreferenceStyle,
    defStyleRes: Int = defStyleAttr,
) : DialogPreference(context, attrs, defStyleAttr, defStyleRes) {

    init {
        setDialogTitle(R.string.preference_dialog_title_clear_database)
        setPositiveButtonText(R.string.clear)
        setNegativeButtonText(R.string.cancel)
    }
}
