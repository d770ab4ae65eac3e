package com.lorvinex.tools

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.KeyExchangeAnswers
import com.lorvinex.standin.ModemLogAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.standin.StandInCa
import com.lorvinex.testing.WebUiStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.waitUntil
import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The modem log of a bridge with a modem, opened from its device screen's menu. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class ModemLogJourneyTest {
    private val server = WebUiStandIn()

    private val app = AppLauncher()

    @After fun stop() = stopApp()

    /**
     * With powerDownOk false, the bridge's modem log answers are registered again with other
     * flags, for the test where the power-down request is refused; the 2 s wait lets the screen
     * open.
     */
    private fun openModemLog(powerDownOk: Boolean = true) =
        app.openDevice(server, "0013000000000002") { if (!powerDownOk) ModemLogAnswers.register(it, true, false) }
            .also { app.step("menu menu_modem_log"); app.waitFor(2000) }

    /** Picks an item of the context menu shown, without the host's settling (which takes started activities). */
    private fun menuItem(text: String) {
        val row = app.findText(text)
        // Climbs the row's parents to the first AdapterView, the menu's list; first throws if the
        // text is not inside one.
        val list = generateSequence(row) { it.parent as? android.view.View }.first { it is android.widget.AdapterView<*> } as android.widget.AdapterView<*>
        var item: android.view.View = row
        // getPositionForView and performItemClick need the list's own child, so the row is raised
        // to the ancestor whose parent is the list.
        while (item.parent !== list) item = item.parent as android.view.View
        val pos = list.getPositionForView(item)
        list.performItemClick(item, pos, list.getItemIdAtPosition(pos))
    }

    @Test
    fun loggingOnShowsTheModemExchangeIsRenewedAndOffStopsIt() {
        val bridge = openModemLog()
        assertTrue(app.screen(), app.screen().contains("Modem logging activated"))
        ModemLogAnswers.log(bridge, 1, 2, "AT+CREG?", 5)
        ModemLogAnswers.log(bridge, 2, 3, "+CREG: 0,1", 5)
        app.waitFor(1000)
        val log = app.screen()
        assertTrue(log, log.contains("AT+CREG?") && log.contains("+CREG: 0,1"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150)) // logging is turned on again before it runs out
        // Splitting on the message gives three parts when it appears twice: once for the first
        // activation and once for its renewal.
        app.waitUntil(3000) { app.screen().split("Modem logging activated").size == 3 }
        app.step("click modem_log_button")
        app.waitFor(1000)
        assertTrue(app.screen(), app.screen().contains("Modem logging deactivated"))
        assertTrue(app.screen(), app.screen().contains("\"Start logging\""))
    }

    @Test
    fun aDeclinedKeyExchangeEndsTheActivation() {
        app.openDevice(server, "0013000000000002") { KeyExchangeAnswers.decline(it, StandInCa(), "Test root B") }
        app.step("menu menu_modem_log")
        app.waitUntil(20_000) { app.screen().let { it.contains("Modem logging deactivated") && it.contains("\"Start logging\"") } }
    }

    @Test
    fun aLineWithALostSegmentIsShownIncompleteBeforeTheNextOne() {
        val bridge = openModemLog()
        ModemLogAnswers.log(bridge, 1, 2, "AT+COPS?", 3, 1)
        ModemLogAnswers.log(bridge, 2, 3, "OK", 5)
        // The lost segment leaves only "AT+" of the first line, which is shown marked incomplete;
        // the wait ends once the following "OK" line is shown too.
        app.waitUntil(2000) { app.screen().contains("[INCOMPLETE] AT+\"") && app.screen().contains(" OK\"") }
    }

    @Test
    fun connectAcceptedAndPowerDownRefusedAreLogged() {
        openModemLog(powerDownOk = false)
        app.step("click modem_connect_button")
        app.waitFor(1000)
        assertTrue(app.screen(), app.screen().contains("Modem accepted request"))
        app.step("click modem_power_down_button")
        app.waitFor(1000)
        assertTrue(app.screen(), app.screen().contains("Modem did not accept request"))
    }

    @Test
    fun theLogIsCopiedAndSharedAsAFile() {
        openModemLog()
        app.step("longclick log_entry")
        menuItem("Copy log")
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clip.primaryClip!!.getItemAt(0).text.contains("Modem logging activated"))
        app.step("longclick log_entry")
        menuItem("Send log")
        // The app starts a chooser, and the send intent it wraps is in EXTRA_INTENT.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The send intent points through the app's file provider at the log file that the next
        // line reads.
        assertEquals("content://com.lorvinex.smartexp.fileprovider/logs/modem.log", send.data.toString())
        assertTrue(java.io.File(RuntimeEnvironment.getApplication().filesDir, "logs/modem.log").readText().contains("Modem logging activated"))
        assertTrue(send.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0].contains("@"))
    }
}
