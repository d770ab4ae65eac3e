/*
 * Opens siren mote 0022000000000005 on channel 20 in "Harbour Site" and drives siren_toggle
 * through its loudness warning. The tests cover the siren ending on its own, the user deactivating
 * it, a declined key exchange that gives the toggle back, and an activation that gets no answer.
 * When answers is false, openSiren registers a handler for 163 that does nothing, so the
 * activation is never answered.
 */
package com.lorvinex.siren

import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.KeyExchangeAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.standin.StandInCa
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.waitUntil
import com.lorvinex.tools.openDevice
import com.lorvinex.tools.stopApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The siren view of a siren (type 18): activated after the loudness warning, deactivated. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class SirenJourneyTest {
    private val server = WebUiStandIn()

    private val app = AppLauncher()

    @After fun stop() = stopApp()

    private fun openSiren(answers: Boolean) =
        app.openDevice(server, "0022000000000005", channel = 20, workspace = "Harbour Site") {
            if (!answers) it.on(163) { _, _, _, _ -> }
        }

    /** Clicks the toggle and confirms the warning dialog it raises. */
    private fun activate() {
        // The toggle does not act at once; it raises the warning, and only "Activate" sends the
        // request.
        app.step("click siren_toggle")
        assertTrue(app.screen(), app.screen().contains("The siren is very loud"))
        app.step("clicktext Activate")
    }

    @Test
    fun activatedUntilTheSirenEndsItThenActivatedAndDeactivated() {
        openSiren(answers = true)
        activate()
        app.waitUntil(3000) { app.screen().contains("\"Active for 5 s\"") }
        // With no user action, the siren ends after its 5 s, so "Not active" is expected within 7
        // s.
        app.waitUntil(7000) { app.screen().contains("\"Not active\"") }
        activate()
        app.waitUntil(3000) { app.screen().contains("\"Active for 5 s\"") }
        // Clicking while active deactivates at once, and the label returns to "Activate siren".
        app.step("click siren_toggle")
        app.waitUntil(2000) { app.screen().contains("\"Not active\"") }
        assertTrue(app.screen(), app.screen().contains("\"Activate siren\""))
    }

    @Test
    fun aDeclinedKeyExchangeGivesTheToggleBack() {
        app.openDevice(server, "0022000000000005", channel = 20, workspace = "Harbour Site") {
            KeyExchangeAnswers.decline(it, StandInCa(), "Test root B")
        }
        activate()
        // The toggle must end up on a line without "[disabled]", meaning the failed key exchange
        // re-enabled it.
        app.waitUntil(20_000) { app.screen().lines().any { it.contains("#siren_toggle") && !it.contains("[disabled]") } }
    }

    @Test
    fun activationUnansweredIsShownAsFailed() {
        openSiren(answers = false)
        activate()
        app.waitUntil(6000) { app.screen().contains("\"Activation failed\"") }
    }
}
