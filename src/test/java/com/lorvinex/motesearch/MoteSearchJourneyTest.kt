package com.lorvinex.motesearch

import android.os.Parcel
import com.lorvinex.motesearch.message.InitiateMessage
import com.lorvinex.standin.ChannelAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.startSignedIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.annotation.Config

/** The connector check and the mote search the app runs once linked, and the channel change. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class MoteSearchJourneyTest {
    /** One WebUI stand-in per test: what a test's app leaves behind can't reach the next one's server. */
    private val server = WebUiStandIn()
    /**
     * JUnit 4 builds a new instance per test, so the launcher, like the server, is never shared.
     */
    private val app = RecordingLauncher()

    /** A search round of 200 ms, one per channel. */
    @Before fun quickSearch() = setPrefs("enable_server_sync" to false, "motesearch_period" to 200, "motesearch_count" to 1)

    /**
     * stopKoin runs before the server closes, so the app stops before its server.
     */
    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        server.close()
    }

    @Test
    fun connectorCheckShowsBatteryThenASearchOnOneChannelListsItsMotes() {
        setPrefs("search_channel" to 15)
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("Search finished"))
        // The extra wait lets the battery message, shown early, be recorded before saw checks it.
        app.waitFor(1000)
        assertTrue(app.saw("Connector battery: 78%"))
        val list = app.screen()
        for (guid in listOf("0012000000000001", "0013000000000002", "0021000000000004")) assertTrue(list, guid in list)
        // The unclaimed-devices section does not appear for this search.
        assertFalse(list, "Unclaimed devices" in list)
    }

    @Test
    fun lowConnectorBatteryShowsTheWarning() {
        app.beforeLink = { it.batteryMv = 3400 }
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("Connector battery low (15%)", 5000))
    }

    @Test
    fun lowConnectorBatteryWarningStaysWhenThePhoneTurns() {
        app.beforeLink = { it.batteryMv = 3400 }
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("Connector battery low (15%)", 5000))
        // the user turns the phone: the activity is made anew from its saved state, with the warning
        app.stack.peekLast().recreate()
        app.waitFor(500)
        assertTrue(app.screen(), "\"Connector battery low (15%)\"" in app.screen())
        app.step("clicktext OK")
        assertFalse(app.screen(), "Connector battery low" in app.screen())
    }

    @Test
    fun cancelledSearchShowsCancelled() {
        // Two rounds of 3 s keep the search running long enough for the cancel button to be
        // reached.
        setPrefs("search_channel" to 15, "motesearch_period" to 3000, "motesearch_count" to 2)
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("#process_cancel"))
        app.step("click process_cancel")
        assertTrue(app.screen(), app.waitToSee("Search cancelled", 3000))
    }

    @Test
    fun searchWithNoConnectorAnswerEndsFailed() {
        // Handlers that do nothing swallow messages 123 and 124, so the connector never replies.
        app.beforeLink = { it.on(123) { _, _, _ -> }.on(124) { _, _, _ -> } }
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("The connector does not respond", 5000))
        // The search fails only after its own timeouts, hence the 25 s allowance.
        assertTrue(app.screen(), app.waitToSee("Search failed", 25000))
    }

    @Test
    fun failedChannelChangeShowsTheDialogAndRetryMovesTheConnector() {
        app.startSignedIn(server)
        assertTrue(app.screen(), app.waitToSee("Search finished"))
        app.waitFor(1000)
        // From here the connector refuses channel changes as set by the argument 1, so the first
        // attempt fails.
        ChannelAnswers.refuse(app.connector, 1)
        app.scrollListDown()
        app.step("clicktext 0014000000000003")
        assertTrue(app.screen(), app.waitToSee("Could not change the channel", 3000))
        app.step("clicktext Retry")
        app.waitFor(1500)
        // After the retry, the connector is on channel 20, the channel of the chosen mote.
        assertEquals(20, app.connector.channel)
        assertFalse(app.screen(), "Could not change the channel" in app.screen())
    }

    @Test
    fun anInitiateMessageFromAParcelKeepsItsSearchValues() {
        // rounds of 3 s, twice, on channel 20: not the settings' 200 ms once
        val sent = InitiateMessage(0x0001, 0x0100, 20, 3000, 2)
        val parcel = Parcel.obtain()
        sent.writeToParcel(parcel, 0)
        // The read must start from the beginning of the parcel, so the write position is rewound
        // first.
        parcel.setDataPosition(0)
        val read = InitiateMessage.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // The message read back keeps the period, count and channel that were written.
        assertEquals(listOf(3000, 2, 20), listOf(read.period, read.count, read.channel))
        assertArrayEquals(sent.data, read.data)
    }
}
