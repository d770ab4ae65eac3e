package com.lorvinex.server

import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.startOnline
import com.lorvinex.testing.waitUntil
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.annotation.Config

/** The server sync (SynchroFragment's chain of workers) against the stand-in server, after sign-in. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class SyncJourneyTest {
    private val server = WebUiStandIn()

    private val app = AppLauncher()

    /**
     * Stopping Koin ends the app's graph, so the next test starts a new one.
     */
    @After fun stopApp() = org.koin.core.context.stopKoin()

    @Test
    fun deviceRenamedOnThePhoneIsOnTheServer() {
        app.startOnline(server)
        app.waitUntil(30_000) { app.screen().contains("\"Barn door\"") }
        app.step("clicktext Barn door")
        app.waitUntil(30_000) { app.screen().contains("#device_name_edit \"Barn door\"") }
        app.step("type device_name_edit Barn door west")
        app.step("enter device_name_edit")
        // This waits up to 30 s for the sync to push the rename.
        app.waitUntil(30_000) { server.device("""{"guid":"0012000000000001"}""").contains("\"Barn door west\"") }
    }
}
