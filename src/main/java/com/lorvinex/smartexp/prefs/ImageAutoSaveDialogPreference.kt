/*
 * Creates a dialog preference whose title and OK/Cancel button labels are set from string
 * resources in init. Because init runs after the superclass has read the XML attributes, these
 * values replace any given there.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference
import com.lorvinex.smartexp.R

class ImageAutoSaveDialogPreference @JvmOverloads constructor(
  context: Context, attrs: AttributeSet?,
  defStyleAttr: Int = R.attr.dialogPreferenceStyle,
  defStyleRes: Int = defStyleAttr
) : DialogPreference(context, attrs, defStyleAttr, defStyleRes){

  init {
    setDialogTitle(R.string.preference_dialog_title_image_autosave)
    setPositiveButtonText(R.string.ok)
    setNegativeButtonText(R.string.cancel)
  }

}
