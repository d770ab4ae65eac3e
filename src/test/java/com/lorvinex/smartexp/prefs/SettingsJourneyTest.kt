package com.lorvinex.smartexp.prefs

import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.lorvinex.smartexp.R
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.startOnline
import com.lorvinex.testing.waitUntil
import com.lorvinex.tools.stopApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import java.util.Calendar

/** The settings screens (main, advanced, developer) and their dialogs, from the toolbar menu. */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class SettingsJourneyTest {
    private val server = WebUiStandIn()

    private val app = RecordingLauncher()

    @After fun stop() = stopApp()

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Types into the text field of the dialog shown on top. */
    private fun typeInDialog(text: String) {
        val edit = app.windows().last().findViewById<EditText>(android.R.id.edit)
            ?: app.windows().last().findViewById(R.id.enable_dev_conf_secret_edit)
        edit!!.setText(text)
    }

    private fun openAdvanced() {
        app.step("menu menu_settings")
        app.step("clicktext Advanced settings")
    }

    @Test
    fun developerModeOpensOnlyWithTheYearsCodeAndItsCertificateChangeSwitchShowsTheDeviceMenuItem() {
        app.startOnline(server)
        openAdvanced()
        app.step("clicktext Developer mode")
        typeInDialog("123456")
        app.step("clicktext Enable")
        assertFalse(prefs.getBoolean("enable_developer_conf", false))
        app.step("clicktext Developer mode")
        typeInDialog((Calendar.getInstance().get(Calendar.YEAR) + 740000).toString())
        app.step("clicktext Enable")
        assertTrue(app.screen(), app.saw("Developer mode on"))
        app.step("back")
        // the main screen now offers the developer settings, whose switch turns the certificate change on
        app.step("clicktext Developer settings")
        app.step("clicktext Certificate change")
        assertTrue(prefs.getBoolean("enable_cert_upload", false))
        app.step("back")
        app.step("back")
        app.step("clicktext $GUID")
        app.waitFor(1000)
        val menu = app.top()!!.findViewById<Toolbar>(R.id.action_bar)!!.menu
        assertTrue(menu.findItem(R.id.menu_cert_upload).isVisible)
    }

    @Test
    fun aPhoneAddressIsUsedOnTheLinkAndAnInvalidConnectorNamePatternIsRefusedThenRolledBack() {
        app.startOnline(server)
        openAdvanced()
        app.step("clicktext Phone address")
        typeInDialog("ABCD")
        app.step("clicktext OK")
        assertTrue(app.screen(), app.screen().contains("ABCD (hex)"))
        app.step("clicktext Connector Bluetooth name")
        typeInDialog("[connector")
        app.step("clicktext OK")
        assertEquals("Not a valid regular expression", ShadowToast.getTextOfLatestToast())
        assertEquals("(?i)connector.*", prefs.getString("connector_bt_name_pattern", null))
        app.step("clicktext Connector Bluetooth name")
        typeInDialog("(?i)conn.*")
        app.step("clicktext OK")
        assertEquals("(?i)conn.*", prefs.getString("connector_bt_name_pattern", null))
        app.step("clicktext Connector Bluetooth name")
        app.step("clicktext Default")
        assertEquals("(?i)connector.*", prefs.getString("connector_bt_name_pattern", null))
        app.step("back")
        app.step("back")
        // a new search goes out from the new address
        app.step("click device_list_toggle_scan")
        app.waitUntil(10_000) { app.connector.phone == 0xABCD }
    }

    companion object {
        const val GUID = "0012000000000001"
    }
}
