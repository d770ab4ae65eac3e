package com.lorvinex.communication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.startSignedIn
import com.lorvinex.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The Bluetooth link to the connector when it can't be found or reached and when it drops. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class LinkJourneyTest {
    private val server = WebUiStandIn()
    private val app = RecordingLauncher()

    @Before fun oneChannelSearch() = setPrefs("enable_server_sync" to false, "search_channel" to 15,
        "motesearch_period" to 1000, "motesearch_count" to 1)

    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        server.close()
    }

    private fun scanEnabled() = app.screen().contains("#device_list_toggle_scan \"Scan\"\n")
    private fun scanDisabled() = app.screen().contains("#device_list_toggle_scan \"Scan\" [disabled]")
    private fun showing(text: String) = app.screen().contains("\"$text\"")

    /** Answers the failure dialog titled [title] with [button] (Retry or Close); the status line may show the same words. */
    private fun answer(title: String, button: String) {
        app.waitUntil(30_000) { showing(title) && showing("Retry") }
        app.step("clicktext $button")
        assertFalse(app.screen(), showing("Retry"))
    }

    @Test
    fun noConnectorInRangeShowsTheFailureAndCloseLeavesTheSearchOff() {
        app.beforeLink = { it.switchOff() }
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("Could not connect to the connector"))
        answer("No connector found", "Close")
        app.waitFor(1500)
        assertTrue(app.screen(), scanDisabled())
    }

    @Test
    fun aConnectorFoundButGoneBeforeTheLinkShowsTheFailureAndCloseLeavesTheSearchOff() {
        // the connector goes out of reach while the scan that hears it runs
        app.beforeLink = { connector ->
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = connector.switchOff()
            }, IntentFilter(Communication.BT_DISCOVERING_CONNECTOR))
        }
        app.startSignedIn(server)
        answer("Could not connect to the connector", "Close")
        app.waitFor(1500)
        assertTrue(app.screen(), scanDisabled())
    }

    @Test
    fun aDroppedLinkIsConnectedAgainAndALostLinkIsRetriedOrClosed() {
        app.startSignedIn(server)
        app.waitUntil(30_000) { scanEnabled() && app.screen().contains("0012000000000001") }
        // the link drops with the connector still in range: the app links again at once
        app.connector.dropLink()
        app.waitUntil(5_000) { app.connector.linked() }
        // the connector is switched off: the attempt to link again fails and the link is lost
        app.connector.switchOff()
        app.waitUntil(30_000) { showing("Connection to the connector lost") && showing("Retry") }
        // it is switched on again and Retry links anew, and a search runs over the new link
        app.connector.switchOn()
        answer("Connection to the connector lost", "Retry")
        app.waitUntil(30_000) { app.connector.linked() && scanEnabled() }
        app.seen.clear()
        app.step("click device_list_toggle_scan")
        assertTrue(app.screen(), app.waitToSee("Search finished", 10_000))
        // lost again: the devices stay listed until Close ends the link
        app.connector.switchOff()
        app.waitUntil(30_000) { showing("Connection to the connector lost") && showing("Retry") }
        assertTrue(app.screen(), app.screen().contains("0012000000000001"))
        answer("Connection to the connector lost", "Close")
        app.waitUntil(30_000) { scanDisabled() && !app.screen().contains("0012000000000001") }
    }
}
