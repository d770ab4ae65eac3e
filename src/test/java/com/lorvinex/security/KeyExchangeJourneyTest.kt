package com.lorvinex.security

import com.lorvinex.standin.KeyExchangeAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.standin.StandInCa
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.waitUntil
import com.lorvinex.tools.openDevice
import com.lorvinex.tools.stopApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The key exchange with mote 4097 (0012000000000001) when the mote declines it. */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class KeyExchangeJourneyTest {
    companion object {
        const val GUID = "0012000000000001"
        const val REJECTED = "Key exchange failed: the device rejected it"
    }

    private val server = WebUiStandIn()
    private val app = RecordingLauncher()

    @After fun stop() = stopApp()

    @Test
    fun aDecliningMoteIsRetriedTwiceThenTheFailureShows_andAcceptingOnARetryEndsDone() {
        val ca = StandInCa()
        // The mote trusts another root than the phone's certificate's, so it cannot verify it. It
        // takes its time over each key exchange message, as a mote on the radio does.
        val mote = app.openDevice(server, GUID) {
            it.kexDelayMs = 300
            KeyExchangeAnswers.decline(it, ca, "Test root B")
        }
        app.waitUntil(20_000) { "#snackbar_text \"$REJECTED\"" in app.screen() }
        assertTrue(app.saw("#process_indefinite_status \"$REJECTED\""))
        assertEquals("the first exchange and the app's two retries", 3, mote.kexFailed.get())

        // Opened again, the mote declines once and accepts the app's retry.
        app.step("back")
        app.step("clicktext $GUID")
        app.waitUntil(10_000) { mote.kexFailed.get() == 4 }
        KeyExchangeAnswers.accept(mote, ca)
        app.waitUntil(15_000) { "Key exchange with 1001 done" in app.screen() }
        assertEquals(4, mote.kexFailed.get())
    }
}
