/*
 * Accepts an edit only when the resulting text parses in radix as an integer between min and max,
 * inclusive.
 */
package com.lorvinex.util

import android.text.InputFilter
import android.text.Spanned

open class MinMaxInputFilter(open val min: Int, open val max: Int) : InputFilter {

    open val radix: Int = 10

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        try {
            // First removes the replaced span from dest, then inserts source at dstart. For dest
            // "12", dstart = dend = 1 and source "5", the result is "152".
            val input = dest.toString().substring(0, dstart) + dest.toString().substring(dend)
            val inputNumber = (input.substring(0, dstart) + source + input.substring(dstart)).toInt(
                radix
            )
            // null keeps the edit as typed. "" rejects it, including when parsing fails on text
            // such as "" or "-".
            if (isInRange(min, max, inputNumber)) return null
        } catch (nfe: NumberFormatException) {
        }
        return ""
    }

    private fun isInRange(a: Int, b: Int, c: Int): Boolean {
        // The bounds may be given in either order: (10, 1) checks 1..10.
        return if (b > a) c in a..b else c in b..a
    }
}
