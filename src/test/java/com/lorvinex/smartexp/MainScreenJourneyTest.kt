package com.lorvinex.smartexp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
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
import org.junit.Assert.assertFalse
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

    /** The user answers the phone's prompt for the permissions the app asked for last with "Don't allow". */
    private fun denyPrompt() {
        val activity = app.top()!!
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        app.waitFor(500)
    }

    /** The user turns the phone: the activity is made anew from its saved state. */
    private fun turnPhone() {
        app.stack.peekLast().recreate()
        app.waitFor(500)
    }

    private fun showing(text: String) = "\"$text\"" in app.screen()

    /** The dialog [title] stays with its [message] when the phone turns; after Settings it is shown again on the next turn. */
    private fun staysWhenTurnedAndAsksAgainAfterSettings(title: String, message: String) {
        assertTrue(app.screen(), showing(title))
        turnPhone()
        assertTrue(app.screen(), showing(title) && showing(message))
        app.step("clicktext Settings")
        assertFalse(app.screen(), showing(title))
        // back from the settings without allowing it, the user turns the phone: the app asks again
        turnPhone()
        assertTrue(app.screen(), showing(title))
    }

    @Test
    fun aDeniedLocationPermissionsDialogStaysWhenThePhoneTurnsAndAsksAgainAfterSettings() {
        // the user has not allowed location yet: the main screen asks for it
        app.beforeLink = {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        app.startSignedIn(server)
        denyPrompt()
        app.step("clicktext Cancel") // the "Location permission denied" note below the dialog
        staysWhenTurnedAndAsksAgainAfterSettings("Location permission needed", "SmartExp needs the location " +
            "permission to find devices and to store their location. Please allow it.")
    }

    @Test
    fun aDeniedBluetoothPermissionsDialogStaysWhenThePhoneTurnsAndAsksAgainAfterSettings() {
        app.beforeLink = {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT")
        }
        app.startSignedIn(server)
        denyPrompt()
        staysWhenTurnedAndAsksAgainAfterSettings("Bluetooth permission needed", "SmartExp needs the Bluetooth " +
            "permissions to find and connect to the connector. Please allow them.")
    }
}
