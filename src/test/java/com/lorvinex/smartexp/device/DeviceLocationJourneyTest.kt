package com.lorvinex.smartexp.device

import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.launcher.StandInFusedLocation
import com.lorvinex.rtc.RtcViewModel
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.standin.RtcAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.startOnline
import com.lorvinex.testing.waitUntil
import com.lorvinex.tools.stopApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.Date

/**
 * The location of the claimed mote 4097 (0012000000000001, "Barn door" at 49.1951, 16.6068 on the
 * server) set from its device screen, with the phone's fixes from the GPS provider.
 */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi",
    shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class, StandInFusedLocation::class])
class DeviceLocationJourneyTest {
    companion object {
        const val GUID = "0012000000000001"
    }

    private val server = WebUiStandIn()

    private val app = RecordingLauncher()

    @After fun stop() = stopApp()

    /** Signs in online (the server sync runs) and opens the device screen of mote 4097. */
    private fun openDevice() {
        app.startOnline(server)
        // The sync from the server must have put the device's name on the list before its row can
        // be clicked.
        app.waitUntil(30_000) { app.screen().contains("\"Barn door\"") }
        app.step("clicktext Barn door")
        // The device's location and menu are used only after the key exchange, so each test goes
        // on once the exchange has ended.
        app.waitUntil(30_000) { app.keyExchangeDone() }
    }

    /** The phone's GPS gets a fix (fixes come 10 s apart). */
    private fun fix(lat: Double, lon: Double, accuracy: Float) {
        app.step("location $lat $lon $accuracy")
        app.waitFor(300)
    }

    @Test
    fun phoneFixIsComparedWithTheDevicesAndSaved() {
        openDevice()
        fix(49.5, 16.75, 8f)
        app.step("click device_location_edit_button")
        val dialog = app.screen()
        // The server's 49.1951 shows as 49°11′42.360″ (0.1951 × 60 = 11.706′, and 0.706 × 60 =
        // 42.36″), and the 8 m fix shows as 49°30′ 0.000″, 16°45′ 0.000″.
        assertTrue(dialog, dialog.contains("#location_edit_from_label \"49°11′42.360″, 16°36′24.480″\"")
            && dialog.contains("#location_edit_current \"Current location (accuracy 8 m)\"")
            && dialog.contains("#location_edit_to_label \"49°30′ 0.000″, 16°45′ 0.000″\""))
        app.step("clicktext Save")
        val screen = app.screen()
        assertTrue(screen, screen.contains("#device_location_text \"49°30′ 0.000″\n16°45′ 0.000″\""))
        app.waitUntil(20_000) { server.device("""{"guid":"$GUID"}""").contains("\"49.5\"") }
    }

    @Test
    fun typedPositionIsGivenToTheEditDialogAndEmptyOrOutOfRangeFieldsAreRefused() {
        openDevice()
        app.step("click device_location_edit_button")
        // With no fix yet the dialog has nothing to save, so Save starts disabled.
        assertTrue(app.screen(), app.screen().contains("#button1 \"Save\" [disabled]"))
        app.step("click location_edit_manual")
        val good = mapOf("location_manual_lat" to "49.21", "location_manual_lon" to "16.62", "location_manual_bearing" to "45")
        // Each bad value is typed and checked in turn, then replaced by the good one, so all three
        // fields hold valid input after the loop. The refused inputs are an empty latitude, a
        // latitude past 90, a longitude past -180 and a bearing of 360.
        for ((field, bad) in listOf("location_manual_lat" to "", "location_manual_lat" to "90.5",
                "location_manual_lon" to "-180.5", "location_manual_bearing" to "360")) {
            app.step("type $field $bad")
            val screen = app.screen()
            assertTrue("$field $bad\n$screen",
                screen.contains("#button1 \"Save\" [disabled]") && (app.find(field) as EditText).text.isEmpty())
            app.step("type $field ${good[field]}")
        }
        app.step("clicktext Save")
        // a phone fix coming later leaves the typed position in the dialog
        fix(49.5, 16.75, 8f)
        val dialog = app.screen()
        // 49.21 gives 12.6′, so 12′36.000″, and 16.62 gives 37.2′, so 37′12.000″; the later 49.5
        // fix does not replace them.
        assertTrue(dialog, dialog.contains("#location_edit_current \"Current location (entered by hand)\"")
            && dialog.contains("#location_edit_to_label \"49°12′36.000″, 16°37′12.000″\""))
        app.step("clicktext Save")
        val screen = app.screen()
        assertTrue(screen, screen.contains("#device_location_text \"49°12′36.000″\n16°37′12.000″\"")
            && screen.contains("#device_bearing_text \" 45\""))
    }

    /** Saved directly when the device was heard just now, else after it answers GetRtc; dropped when it does not. */
    @Test
    fun autosaveSavesAFixDirectlyOrAfterTheDeviceAnswersItsClock() {
        setPrefs("enable_location_autosave" to true)
        openDevice()
        val rtc = app.connector.mote(4097).state["rtc"] as RtcAnswers
        fix(49.5, 16.75, 8f)
        // The device was heard during the key exchange just before, so the fix is saved with no
        // clock query.
        assertTrue(app.screen(), app.screen().contains("#device_location_text \"49°30′ 0.000″") && rtc.asked == 0)

        val device = SmartApp.instance().accessedDevice!!
        // The private field is reached by reflection, so renaming it in Device makes this throw
        // NoSuchFieldException.
        val lastHeard = Device::class.java.getDeclaredField("lastContact").apply { isAccessible = true }
        // time passes: the device was last heard 40 s ago
        lastHeard.set(device, Date(System.currentTimeMillis() - 40_000))
        fix(49.51, 16.75, 8f)
        // 49.51 gives 30.6′, so 30′36.000″, once the device has answered the one GetRtc.
        app.waitUntil(30_000) { app.screen().contains("#device_location_text \"49°30′36.000″") }
        assertTrue(rtc.asked == 1)

        rtc.answering = false
        lastHeard.set(device, Date(System.currentTimeMillis() - 40_000))
        fix(49.52, 16.75, 8f)
        val fragment = (app.top() as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DeviceInfoFragment>().single()
        val clock = ViewModelProvider(fragment)[RtcViewModel::class.java]
        // The clock view model of the device screen's fragment marks the unanswered query as timed
        // out.
        app.waitUntil(30_000) { clock.rtcTimeout.value == true }
        // A second query went out and the 49.52 fix (31′12.000″) was dropped, leaving 30′36.000″.
        assertTrue(app.screen(), rtc.asked == 2 && app.screen().contains("#device_location_text \"49°30′36.000″"))
    }

    /** A fix within 200 m is saved only when more accurate than the device's last one from the phone; a typed one never. */
    @Test
    fun autosaveKeepsTheLocationForNearLessAccurateAndTypedPositions() {
        setPrefs("enable_location_autosave" to true)
        openDevice()
        val stored = "#device_location_text \"49°11′42.360″"
        fix(49.1955, 16.6068, 3f)
        // A 3 m fix 0.0004° north of the server's position, about 44 m away, leaves the stored
        // position as it was.
        assertTrue(app.screen(), app.screen().contains(stored))
        fix(49.5, 16.75, 20f)
        // 49.5 is far more than 200 m from the stored point, so this 20 m fix is saved.
        app.waitUntil(5_000) { app.screen().contains("#device_location_text \"49°30′ 0.000″") }
        fix(49.5004, 16.75, 30f)
        // This fix is about 44 m from the last one and less accurate than its 20 m, so the 30 m
        // fix is not saved.
        assertTrue(app.screen(), app.screen().contains("#device_location_text \"49°30′ 0.000″"))
        fix(49.5005, 16.75, 5f)
        // The 5 m fix beats 20 m and is saved: 49.5005 gives 30.03′, so 30′ 1.800″.
        app.waitUntil(5_000) { app.screen().contains("#device_location_text \"49°30′ 1.800″") }

        app.step("click device_location_edit_button")
        app.step("click location_edit_manual")
        app.step("type location_manual_lat 48.1")
        app.step("type location_manual_lon 17.1")
        app.step("clicktext Save")
        // The typed position is taken into the edit dialog, which is then cancelled; autosave
        // never saves a typed position, so the last fix stays.
        app.step("clicktext Cancel")
        assertTrue(app.screen(), app.screen().contains("#device_location_text \"49°30′ 1.800″"))
    }
}
