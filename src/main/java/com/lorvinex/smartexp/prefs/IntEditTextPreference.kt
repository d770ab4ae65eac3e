/*
 * Edit-text preference that stores its value as an int rather than a string, parsing and
 * formatting text in radix, which subclasses may override.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet
import androidx.preference.EditTextPreference

open class IntEditTextPreference : EditTextPreference {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)

    open val radix = 10

    /**
     * Text that does not parse in radix, e.g. "12G" with radix 16, is rejected and nothing is
     * stored.
     */
    override fun persistString(value: String): Boolean = try {
        persistInt(value.toInt(radix))
    } catch (e: NumberFormatException) {
        // Not int value, do not persist
        false
    }

    override fun getPersistedString(defaultReturnValue: String?): String {
        val defaultIntValue = try {
            defaultReturnValue?.toInt(radix)
        } catch (e: NumberFormatException) {
            null
        }

        val value = if (defaultIntValue != null) {
            getPersistedInt(defaultIntValue)
        } else {
            // With no usable default, reading with defaults 0 and 1 tells whether a value is
            // stored: if none is, the two reads differ and an exception is thrown.
            if (getPersistedInt(0) != getPersistedInt(1)) {
                throw IllegalArgumentException("Cannot get an int without a correct default return value")
            }
            getPersistedInt(0)
        }

        // Uppercasing keeps letter digits uniform, e.g. 255 with radix 16 gives "FF".
        return value.toString(radix).uppercase()
    }

}
