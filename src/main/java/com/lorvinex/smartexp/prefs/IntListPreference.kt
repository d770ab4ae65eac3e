/*
 * List preference whose entry values are decimal int strings, stored as ints and turned back into
 * strings so ListPreference can match them against its entries.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class IntListPreference : ListPreference {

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

    override fun persistString(value: String): Boolean = persistInt(value.toInt())

    override fun getPersistedString(defaultReturnValue: String?): String {
        val value = if (defaultReturnValue != null) {
            getPersistedInt(defaultReturnValue.toInt())
        } else {
            // Defaults 0 and 1 give the same result only when a value is stored, e.g. a stored 3
            // gives 3 both times; otherwise this throws.
            if (getPersistedInt(0) != getPersistedInt(1)) {
                throw IllegalArgumentException("Cannot get an int without a default return value")
            }
            getPersistedInt(0)
        }

        return value.toString()
    }

}
