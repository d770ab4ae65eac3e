package com.lorvinex.tools

import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.KeyExchangeAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.standin.StandInCa
import com.lorvinex.testing.WebUiStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.waitUntil
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The alarm view of a detector: handheld mode turned on when it opens, and its alarms shown. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class AlarmJourneyTest {
    private val server = WebUiStandIn()

    private val app = AppLauncher()

    @After fun stop() = stopApp()

    @Test
    fun handheldModeOnThenAMotionAndATamperAlarmAreShown() {
        app.openDevice(server, "0012000000000001")
        app.waitFor(1000)
        assertTrue(app.screen(), app.screen().contains("\"No alarm\""))
        app.step("mote 1001 alarm pir")
        app.waitFor(500)
        assertTrue(app.screen(), app.screen().contains("\"Motion alarm\""))
        // The test expects the alarm text to fall back to "No alarm" within about 4 s (500 + 3500
        // ms), so this wait lets the tamper alarm start from that state.
        app.waitFor(3500)
        app.step("mote 1001 alarm tamper")
        app.waitFor(500)
        assertTrue(app.screen(), app.screen().contains("\"Tamper alarm\""))
        app.waitFor(3500)
        assertTrue(app.screen(), app.screen().contains("\"No alarm\""))
    }

    @Test
    fun handheldModeIsStartedAgainByItsTimerAndTurnedOffOnLeaving() {
        val detector = app.openDevice(server, "0012000000000001")
        app.waitUntil(3000) { app.screen().contains("\"No alarm\"") }
        // The count is taken after the view has opened, so the check below passes only on a start
        // made after the looper is advanced.
        val starts = detector.state["handheld starts"] as Int
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(109)) // the re-enable timer's time
        app.waitUntil(3000) { detector.state["handheld starts"] as Int > starts }
        assertTrue(app.screen(), app.screen().contains("\"No alarm\""))
        app.step("back")
        app.waitUntil(2000) { detector.state["handheld"] == false }
    }

    @Test
    fun anOldDetectorIsTurnedOnAndOffInTheOldForm() {
        val detector = app.openDevice(server, "0014000000000003", channel = 20)
        app.waitUntil(3000) { app.screen().contains("\"No alarm\"") }
        assertTrue(detector.state["handheld"] == true)
        app.step("back")
        app.waitUntil(2000) { detector.state["handheld"] == false }
    }

    @Test
    fun handheldModeUnansweredIsShownAsFailed() {
        app.openDevice(server, "0012000000000001") { it.on(157) { _, _, _, _ -> } } // the detector does not answer
        app.waitFor(12000)
        assertTrue(app.screen(), app.screen().contains("Could not turn alarm notifications on"))
    }

    @Test
    fun aDeclinedKeyExchangeIsShownAsFailed() {
        app.openDevice(server, "0012000000000001") { KeyExchangeAnswers.decline(it, StandInCa(), "Test root B") }
        app.waitUntil(20_000) { app.screen().contains("Could not turn alarm notifications on") }
    }
}
