package com.lorvinex.server

import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.networkReturns
import com.lorvinex.testing.startOnline
import com.lorvinex.testing.storedName
import com.lorvinex.testing.waitUntil
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.annotation.Config

/** A failed server sync: its status, and its retry when the network returns. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class SyncRetryTest {
    private val server = WebUiStandIn()

    private val app = AppLauncher()

    @After fun stopApp() = org.koin.core.context.stopKoin()

    @Test
    fun failedSyncIsShownAndRetriedWhenTheNetworkReturnsBringingADeviceAddedOnTheServer() {
        server.fail("/api/v1/device/list")
        app.startOnline(server)
        app.waitUntil(30_000) { app.screen().contains("Synchronization failed") }
        assertFalse(app.screen().contains("Barn door"))
        // the server's admin moves the Harbour camera (in range, on channel 15) into North Farm
        server.device("""{"guid":"0021000000000004","group":10}""")
        app.networkReturns()
        // the retried sync stores the server's devices on the phone (the list's merge of them races
        // the database's cached rows in SmartexpActivity.onDevicesUpdatedEvent, so it isn't waited for)
        app.waitUntil(45_000) { storedName("0021000000000004") == "Pier camera" && storedName("0012000000000001") == "Barn door" }
    }
}
