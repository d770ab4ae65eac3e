package com.lorvinex.smartexp

import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import com.lorvinex.auth.ui.prelogin.PreLoginActivity
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.startSignedIn
import com.lorvinex.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen after sign-in: device list, scan toggle and the toolbar menu. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class MainScreenJourneyTest {
    /** One WebUI stand-in per test: what a test's app leaves behind can't reach the next one's server. */
    private val server = WebUiStandIn()
    private val app = RecordingLauncher()

    /** A search round of 200 ms, one per channel, so a search of all channels takes a few seconds. */
    @Before fun quickSearch() = setPrefs("enable_server_sync" to false, "motesearch_period" to 200, "motesearch_count" to 1)

    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        server.close()
    }

    @Test
    fun searchListsClaimedAndUnclaimedDevicesAndARowOpensTheDeviceOnItsChannel() {
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("Search finished"))
        app.waitFor(1500)
        assertTrue(app.screen(), "\"Devices\"" in app.screen() && "0012000000000001" in app.screen())
        app.scrollListDown()
        assertTrue(app.screen(), "\"Unclaimed devices\"" in app.screen() && "0014000000000003" in app.screen())
        app.step("clicktext 0014000000000003")
        app.waitFor(1500)
        assertTrue(app.screen(), "#device_guid_label" in app.screen())
        assertEquals(20, app.connector.channel)
    }

    @Test
    fun scanToggleStopsAndStartsTheSearch() {
        setPrefs("search_channel" to 15, "motesearch_period" to 3000, "motesearch_count" to 2)
        app.startSignedIn(server)
        var waited = 0
        while ("#device_list_toggle_scan \"Stop\"" !in app.screen() && waited++ < 50) app.waitFor(100)
        app.step("click device_list_toggle_scan")
        assertTrue(app.screen(), app.waitToSee("Search cancelled"))
        app.waitFor(1500)
        assertTrue(app.screen(), "#device_list_toggle_scan \"Scan\"\n" in app.screen())
        app.step("click device_list_toggle_scan")
        app.waitFor(500)
        assertTrue(app.screen(), "#device_list_toggle_scan \"Stop\"" in app.screen()
                && "Searching for devices on channel 15…" in app.screen())
    }

    @Test
    fun eachMenuItemOpensItsScreenAndLogoutGoesBackToTheFirstScreen() {
        setPrefs("search_channel" to 15)
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("Search finished"))
        app.waitFor(1500)
        app.step("menu menu_settings")
        assertTrue(app.screen(), "Search channel" in app.screen())
        app.step("back")
        app.step("menu menu_change_account")
        app.waitUntil(30_000) { "#btnLogout" in app.screen() }
        app.step("back")
        app.top()!!.findViewById<Toolbar>(R.id.action_bar)!!.menu.performIdentifierAction(R.id.menu_support, 0)
        val support = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, support.action)
        assertEquals(Uri.parse("https://www.lorvinex.com/support"), support.data)
        app.step("menu menu_about")
        assertTrue(app.screen(), "#about_app_build" in app.screen())
        app.step("menu menu_logout")
        assertTrue(app.screen(), app.top() is PreLoginActivity)
    }
}
