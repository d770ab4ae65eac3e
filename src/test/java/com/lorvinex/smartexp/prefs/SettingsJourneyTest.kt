package com.lorvinex.smartexp.prefs

import android.content.res.Configuration
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.lorvinex.smartexp.R
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.startOnline
import com.lorvinex.testing.storedName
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

    /**
     * A getter, so each read asks for the default preferences of the current test's application.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun openAdvanced() {
        app.step("menu menu_settings")
        app.step("clicktext Advanced settings")
    }

    @Test
    fun developerModeOpensOnlyWithTheYearsCodeAndItsCertificateChangeSwitchShowsTheDeviceMenuItem() {
        app.startOnline(server)
        openAdvanced()
        app.step("clicktext Developer mode")
        // A wrong code leaves developer mode off.
        app.step("type enable_dev_conf_secret_edit 123456")
        app.step("clicktext Enable")
        assertFalse(prefs.getBoolean("enable_developer_conf", false))
        app.step("clicktext Developer mode")
        // The accepted code is the current calendar year plus 740000, computed when the test runs.
        app.step("type enable_dev_conf_secret_edit ${Calendar.getInstance().get(Calendar.YEAR) + 740000}")
        app.step("clicktext Enable")
        assertTrue(app.screen(), app.saw("Developer mode on"))
        app.step("back")
        // the main screen now offers the developer settings, whose switch turns the certificate change on
        app.step("clicktext Developer settings")
        app.step("clicktext Certificate change")
        // Clicking the switch's title turns the certificate change on.
        assertTrue(prefs.getBoolean("enable_cert_upload", false))
        app.step("back")
        app.step("back")
        app.step("clicktext $GUID")
        app.waitFor(1000)
        val menu = app.top()!!.findViewById<Toolbar>(R.id.action_bar)!!.menu
        // With the certificate change on, the device screen's toolbar shows the certificate upload
        // item.
        assertTrue(menu.findItem(R.id.menu_cert_upload).isVisible)
    }

    @Test
    fun aPhoneAddressIsTheSourceOfTheNextFramesAndAnInvalidConnectorNamePatternIsRefusedThenRolledBack() {
        app.startOnline(server)
        openAdvanced()
        app.step("clicktext Phone address")
        app.step("type edit 1234")
        app.step("click button1")
        // the summary shows the stored address, as the app reads it
        assertTrue(app.screen(), app.screen().contains("1234 (hex)"))
        app.step("clicktext Connector Bluetooth name")
        app.step("type edit [connector")
        app.step("clicktext OK")
        // An unclosed bracket is not a valid pattern, so the toast reports it and the stored
        // pattern keeps its default.
        assertEquals("Not a valid regular expression", ShadowToast.getTextOfLatestToast())
        assertEquals("(?i)connector.*", prefs.getString("connector_bt_name_pattern", null))
        app.step("clicktext Connector Bluetooth name")
        app.step("type edit (?i)conn.*")
        app.step("clicktext OK")
        assertEquals("(?i)conn.*", prefs.getString("connector_bt_name_pattern", null))
        app.step("clicktext Connector Bluetooth name")
        app.step("clicktext Default")
        // Default puts the stored pattern back to (?i)connector.*.
        assertEquals("(?i)connector.*", prefs.getString("connector_bt_name_pattern", null))
        app.step("back")
        app.step("back")
        // The status of the search run at sign-in must leave first, since a search still shown is
        // reused rather than started anew.
        app.waitUntil(30_000) { !app.screen().contains("Search finished") }
        app.step("click device_list_toggle_scan")
        // The typed 1234 is read as hex, so the connector's search frames must come from 0x1234
        // (4660).
        app.waitUntil(10_000) { app.connector.searchSource == 0x1234 }
        // the key exchange and the secured messages after it go from the new address too
        app.waitUntil(30_000) { app.screen().contains("\"Scan\"") }
        app.step("clicktext $GUID")
        // The device's alarm status must appear, as the messages after the key exchange now go
        // from the new address.
        assertTrue(app.screen(), app.waitToSee("\"No alarm\""))
    }

    @Test
    fun aResetBringsTheDefaultsBackTheCacheIsClearedAndTheChosenChannelIsSearched() {
        app.startOnline(server)
        app.step("menu menu_settings")
        assertTrue(app.screen(), app.screen().contains("\"Channel 15\""))
        app.step("clicktext Reset settings")
        // the dialog's "Reset" button
        app.step("click button1")
        // After the reset the search covers all channels (-1) with 3000 ms rounds.
        assertEquals(-1, prefs.getInt("search_channel", 0))
        assertEquals(3000, prefs.getInt("motesearch_period", 0))
        app.step("clicktext Search channel")
        app.step("clicktext 20")
        // Choosing 20 in the list shows on the summary as Channel 20.
        assertTrue(app.screen(), app.screen().contains("\"Channel 20\""))
        app.step("clicktext Clear cache")
        assertTrue(app.screen(), app.saw("Cache cleared"))
        // A shorter round keeps the search of channel 20 brief; it is set straight in the
        // preferences.
        setPrefs("motesearch_period" to 1000)
        app.step("back")
        // the unclaimed mote on channel 20 is found by a search there
        assertFalse(app.screen(), app.screen().contains("0014000000000003"))
        app.step("click device_list_toggle_scan")
        app.waitUntil(30_000) { app.screen().contains("0014000000000003") }
    }

    @Test
    fun theChosenThemeIsAppliedToTheRunningScreens() {
        app.startOnline(server)
        openAdvanced()
        app.step("clicktext Theme")
        app.step("clicktext Dark")
        // The choice is stored as the lower-case name.
        assertEquals("dark", prefs.getString("theme", null))
        // the activity is made anew in night mode, with the settings still on the screen
        assertEquals(Configuration.UI_MODE_NIGHT_YES, app.top()!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // The recreated activity is still on the advanced settings, with Dark as the theme's
        // summary.
        assertTrue(app.screen(), app.screen().contains("\"Advanced settings\"\n") && app.screen().contains("#summary \"Dark\""))
        app.step("clicktext Theme")
        app.step("clicktext Light")
        // Choosing Light turns night mode off again.
        assertEquals(Configuration.UI_MODE_NIGHT_NO, app.top()!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun clearingTheDatabaseDeletesTheSyncedDevices() {
        app.startOnline(server)
        // The sync must have put the device in the phone's database before it is cleared.
        app.waitUntil(30_000) { storedName(GUID) == "Barn door" }
        app.step("menu menu_settings")
        app.step("clicktext Clear database")
        app.step("click button1")
        // storedName reads off the main thread, and null means the row is gone.
        app.waitUntil(10_000) { storedName(GUID) == null }
    }

    @Test
    fun theSearchPeriodAndRoundsReachTheConnectorAndACountBeyondAnIntIsRefused() {
        app.startOnline(server)
        // Developer mode is set straight in the preferences to reach its settings without the
        // code.
        setPrefs("enable_developer_conf" to true)
        app.step("menu menu_settings")
        app.step("clicktext Developer settings")
        app.step("clicktext Search period")
        app.step("type edit 700")
        app.step("clicktext OK")
        app.step("clicktext Search rounds")
        app.step("type edit 2")
        app.step("clicktext OK")
        // The summary shows the stored rounds.
        assertTrue(app.screen(), app.screen().contains("2 rounds on one channel"))
        app.step("clicktext Search rounds")
        // 99999999999 is beyond Int.MAX_VALUE (2147483647), so it is refused and the stored 2
        // stays.
        app.step("type edit 99999999999")
        app.step("clicktext OK")
        assertEquals(2, prefs.getInt("motesearch_count", 0))
        app.step("back")
        app.step("back")
        // the last search's status leaves first (a search still shown is reused, not started anew)
        app.waitUntil(30_000) { !app.screen().contains("Search finished") }
        app.step("click device_list_toggle_scan")
        app.waitUntil(10_000) { app.connector.searchPeriod == 700 && app.connector.searchRounds == 2 }
    }

    companion object {
        const val GUID = "0012000000000001"
    }
}
