/*
 * Runs MinMaxInputFilter's range check with the text parsed as hexadecimal.
 */
package com.lorvinex.util

class HexMinMaxInputFilter(min: Int, max: Int) : MinMaxInputFilter(min, max) {
    override val radix: Int = 16
}
