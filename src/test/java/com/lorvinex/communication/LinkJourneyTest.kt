package com.lorvinex.communication

import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.startSignedIn
import com.lorvinex.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Bluetooth link to the connector when it can't be found and when it drops. */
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

    @Test
    fun noConnectorInRangeShowsTheFailureAndLeavesTheSearchOff() {
        app.beforeLink = { it.switchOff() }
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("Could not connect to the connector"))
        app.waitFor(1500)
        assertTrue(app.screen(), app.screen().contains("#device_list_toggle_scan \"Scan\" [disabled]"))
    }

    @Test
    fun aDroppedLinkIsConnectedAgainAndALinkToAConnectorSwitchedOffEnds() {
        app.startSignedIn(server)
        app.waitUntil(15_000) { scanEnabled() && app.screen().contains("0012000000000001") }
        // the link drops with the connector still in range: the app links again at once
        app.connector.dropLink()
        app.waitUntil(5_000) { app.connector.linked() }
        // and a search runs over the new link
        app.seen.clear()
        app.step("click device_list_toggle_scan")
        assertTrue(app.screen(), app.waitToSee("Search finished", 10_000))
        // the connector is switched off: the attempt to link again fails and the link ends
        app.connector.switchOff()
        app.waitUntil(10_000) { app.screen().contains("#device_list_toggle_scan \"Scan\" [disabled]") }
    }
}
