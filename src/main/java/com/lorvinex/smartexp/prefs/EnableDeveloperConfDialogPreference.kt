/*
 * Declares a dialog-backed preference whose body is inflated from the enable_dev_conf layout,
 * which holds the code field read by the dialog fragment.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference
import com.lorvinex.smartexp.R

class EnableDeveloperConfDialogPreference @JvmOverloads constructor(
  context: Context, attrs: AttributeSet?,
  defStyleAttr: Int = R.attr.dialogPreferenceStyle,
  defStyleRes: Int = defStyleAttr
) : DialogPreference(context, attrs, defStyleAttr, defStyleRes) {

  override fun getDialogLayoutResource(): Int = R.layout.enable_dev_conf

}
