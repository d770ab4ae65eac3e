package com.lorvinex.tools

import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.StandInMote
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.startSignedIn
import com.lorvinex.testing.waitUntil
import com.lorvinex.testing.prepareStart

/**
 * Signs in with the mote search set to one round on [channel] (-1: all; as a user sets it in the
 * settings) in [workspace], lets [answers] set up the mote with this GUID, and opens it from the device list
 * when the search has ended. WorkManager starts as the manifest's startup provider starts it.
 */
fun AppLauncher.openDevice(server: WebUiStandIn, guid: String, channel: Int = 15, workspace: String = "North Farm",
                           answers: (StandInMote) -> Unit = {}): StandInMote {
    prepareStart(channel)
    startSignedIn(server, workspace = workspace)
    val mote = connector.mote(guid)
    answers(mote)
    waitUntil(if (channel < 0) 90_000 else 30_000) { screen().let { it.contains(guid) && it.contains("\"Scan\"") } }
    step("clicktext $guid")
    waitFor(1500)
    return mote
}

/** Ends the app of one test: its Koin context. */
fun stopApp() {
    org.koin.core.context.stopKoin()
}
