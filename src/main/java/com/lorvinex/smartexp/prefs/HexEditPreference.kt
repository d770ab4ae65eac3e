/*
 * Specializes IntEditTextPreference by fixing its radix at 16. Each of the four constructors
 * passes its arguments to the matching parent constructor unchanged.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet

class HexEditPreference : IntEditTextPreference {

  override val radix = 16

  constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  )

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context) : super(context)
}
