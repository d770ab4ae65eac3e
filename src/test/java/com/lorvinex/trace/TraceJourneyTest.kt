package com.lorvinex.trace

import android.view.View
import android.widget.ListView
import android.widget.NumberPicker
import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.TraceAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.startSignedIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.annotation.Config
import com.lorvinex.testing.rowClickable
import com.lorvinex.testing.waitUntil
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.prepareStart

/** A route trace from the bridge 1002 to the phone, run every second until cancelled. */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class TraceJourneyTest {
    /** One WebUI stand-in per test: what a test's app leaves behind can't reach the next one's server. */
    private val server = WebUiStandIn()
    private val app = AppLauncher()
    /**
     * A getter, so each read looks the mote up again and takes its current "trace" state.
     */
    private val trace get() = app.connector.mote(4098).state["trace"] as TraceAnswers

    /**
     * Stops Koin, switches the connector off and ends the server process, waiting up to 5 s for
     * it.
     */
    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        app.connector.switchOff()
        server.close()
    }

    @Test
    fun traceShowsTheRouteWithItsLinkQualitiesUntilCancelled() {
        prepareStart()
        setPrefs("enable_advanced_conf" to false)
        app.startSignedIn(server)
        app.waitUntil(20_000) { app.rowClickable("1002") }
        app.step("clicktext 1002")
        app.waitFor(1500)
        app.step("menu menu_trace")
        app.step("click toggle_trace")
        app.waitFor(3000)
        val screen = app.screen()
        // Three seconds of traces run every second should give at least two starts.
        assertTrue(screen, trace.started.get() >= 2)
        assertTrue(screen, screen.contains("-61") && screen.contains("1002") && screen.contains("0002"))
        app.step("click toggle_trace")
        // The count taken right after cancelling must not grow over the next 2.5 s.
        val sent = trace.started.get()
        app.waitFor(2500)
        assertEquals(sent, trace.started.get())
    }
}
