/*
 * Checks the app's input filters on a plain EditText, appending one character or chunk at a time.
 */
package com.lorvinex.util

import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InputFiltersTest {

    private fun field(vararg filters: android.text.InputFilter) =
        EditText(RuntimeEnvironment.getApplication()).apply { this.filters = filters }

    @Test
    fun latitudeFieldKeepsOnlyValuesInRange() {
        // 45 stays within -90..90, but appending 7 would make 457, so the filter drops it and the
        // text stays 45.
        val latitude = field(MinMaxInputFilter(-90, 90))
        latitude.append("4")
        latitude.append("5")
        latitude.append("7")
        assertEquals("45", latitude.text.toString())
    }

    @Test
    fun hexFieldRefusesNonHexCharacters() {
        val hex = field(HexInputFilter())
        hex.append("1aF")
        // The non-hex "g" and the space are each dropped.
        hex.append("g")
        hex.append(" ")
        assertEquals("1aF", hex.text.toString())
    }
}
