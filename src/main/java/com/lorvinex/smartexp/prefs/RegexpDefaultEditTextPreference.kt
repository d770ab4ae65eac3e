/*
 * Edit-text preference that only stores and reads back strings that compile as regular
 * expressions.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.util.AttributeSet
import java.util.regex.PatternSyntaxException
import timber.log.Timber

class RegexpDefaultEditTextPreference : DefaultEditTextPreference {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)

    /**
     * A null or non-compiling value is not persisted and false is returned, so the stored string
     * stays unchanged.
     */
    override fun persistString(value: String?): Boolean {
        return validateRegexp(value)?.let {
            super.persistString(it)
        } ?: false
    }

    /**
     * A stored string that no longer compiles, or a missing one, reads as the caller's default
     * instead.
     */
    override fun getPersistedString(defaultReturnValue: String?): String? {
        return super.getPersistedString(defaultReturnValue)?.let {
            if (validateRegexp(it) != null) it
            else defaultReturnValue
        } ?: defaultReturnValue
    }

    /**
     * Returns the value unchanged when it compiles. Otherwise it logs the syntax error and returns
     * null, and null input also yields null.
     */
    private fun validateRegexp(value: String?): String? {
        value?.let {
            try {
                Regex(it)
                return it
            } catch (e: PatternSyntaxException) {
                Timber.e(e)
            }
        }
        return null
    }
}
