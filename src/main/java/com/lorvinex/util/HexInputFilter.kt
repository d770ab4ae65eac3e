/*
 * Lets through an inserted chunk only if every character in it is a hexadecimal digit, and rejects
 * the whole chunk otherwise.
 */
package com.lorvinex.util

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

class HexInputFilter : InputFilter {
    override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
    ): CharSequence {
        // The pattern is tested against one character at a time.
        val p: Pattern = Pattern.compile("^\\p{XDigit}+$")
        val builder = StringBuilder()
        for (i in start until end) {
            // Spaces pass this first test but then fail the hex pattern, so they still reject the
            // edit. Pasting "1G" inserts nothing at all.
            if (Character.isLetterOrDigit(source!![i]) || Character.isSpaceChar(source[i])) {
                val matcher = p.matcher(source[i].toString())
                if (!matcher.matches()) {
                    return ""
                }
                builder.append(source[i])
            } else {
                return ""
            }
        }
        return builder.toString()
    }
}
