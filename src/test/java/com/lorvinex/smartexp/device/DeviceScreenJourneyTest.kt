package com.lorvinex.smartexp.device

import android.widget.EditText
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.standin.RebootAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.tools.openDevice
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.annotation.Config
import com.lorvinex.testing.waitUntil

/** The device screen of the claimed mote 4097 (0012000000000001, "Barn door" on the server). */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class DeviceScreenJourneyTest {
    companion object {
        const val GUID = "0012000000000001"
    }

    private val server = WebUiStandIn()

    private val app = RecordingLauncher()

    @After fun stopApp() = org.koin.core.context.stopKoin()

    /** Signs in with a one-channel search (15) and opens the device screen of mote 4097. */
    private fun openDevice() {
        app.openDevice(server, GUID)
        // The device screen's actions need the finished key exchange.
        app.waitUntil(30_000) { app.keyExchangeDone() }
    }

    @Test
    fun showsTheDeviceAndKeepsANewNameAfterLeavingAndComingBack() {
        openDevice()
        val screen = app.screen()
        // The id shows in hex: 4097 is 0x1001.
        assertTrue(screen, screen.contains("#device_guid_text \"$GUID\"") && screen.contains("#device_id_text \"1001\"")
            && screen.contains("#device_type_text \"Detector HDR\""))
        val name = app.find("device_name_edit") as EditText
        // Focus is set before typing and dropped before going back, as when a user edits the field
        // and then leaves it.
        name.requestFocus()
        app.step("type device_name_edit Barn door west")
        name.clearFocus()
        app.step("back")
        // The row on the device list opens the same device again, which must show the new name.
        app.step("clicktext $GUID")
        val again = app.screen()
        assertTrue(again, again.contains("#device_name_edit \"Barn door west\""))
    }

    @Test
    fun rebootIsAcknowledgedOrTimesOut() {
        openDevice()
        val answers = app.connector.mote(4097).state["reboot"] as RebootAnswers
        app.step("menu menu_reboot")
        app.waitUntil(30_000) { app.screen().contains("The device is rebooting") }
        answers.answering = false
        app.waitFor(4000)
        app.step("menu menu_reboot")
        app.waitUntil(20_000) { app.screen().contains("The device did not answer the reboot command") }
    }
}
