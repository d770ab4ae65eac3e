/*
 * Open EditTextPreference subclass that adds no behaviour and only passes the four standard
 * constructor forms through, so it can be inflated from XML and extended.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet

import androidx.preference.EditTextPreference

open class DefaultEditTextPreference: EditTextPreference {
    
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes)
}
