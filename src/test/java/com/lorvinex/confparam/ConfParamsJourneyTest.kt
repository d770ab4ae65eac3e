package com.lorvinex.confparam

import android.view.View
import android.widget.ListView
import android.widget.NumberPicker
import androidx.preference.PreferenceManager
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.ConfParamAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.startSignedIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.lorvinex.testing.rowClickable
import com.lorvinex.testing.waitUntil

/** A bridge's configuration parameters, listed, edited and reset from its device screen. */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class ConfParamsJourneyTest {
    /** One WebUI stand-in per test: what a test's app leaves behind can't reach the next one's server. */
    private val server = WebUiStandIn()
    private val app = AppLauncher()
    private val device = ConfParamAnswers()
        .add(8193, 0x13, 60, 1, 1440, 120)                      // RC interval: number
        .add(8308, 0x13, 1, 0, 1, 1)                            // PIR enabled: boolean
        .add(8215, 0x13, 1, 1, 10, 3)                           // Photos per trigger: number picker
        .addBytes(4099, 0x01, "example.org".toByteArray())      // Server address: string (bulk buffer)
        .add(516, 0x13, 0x40 or 63, 0, 0x40 or 63, 0x40 or 54)  // 869 transmit power: list picker (10 dBm)
        .add(4108, 0x13, 0, 0, 2, 0)                            // Use integrated SIM: radio group
        .add(8230, 0x13, 0, 0, 1439, 480)                       // Mon arming start
        .add(8231, 0x13, 0, 0, 1439, 1020)                      // Mon arming stop
        .add(8232, 0x13, 0, 0, 1439, 480)                       // Tue arming start

    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        app.connector.switchOff()
        // Process-wide state the next test's app sets up again
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        io.opentelemetry.api.GlobalOpenTelemetry.resetForTest()
        server.close()
    }

    /** Signs in (search on channel 15 only), opens the bridge 1002 and its parameter list. */
    private fun openConfParams(advanced: Boolean = false) {
        val ctx = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("search_channel", 15)
            .putInt("motesearch_period", 1000).putInt("motesearch_count", 1)
            .putBoolean("enable_advanced_conf", advanced).commit()
        // The manifest's startup provider, as the phone runs it (it initialises WorkManager).
        if (!WorkManager.isInitialized())
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${ctx.packageName}.androidx-startup")
        // One app per process on a phone, one per test here: the JVM-wide Communication module and
        // EventBus are set back so they serve this test's app.
        val comm = com.lorvinex.communication.Communication::class.java
        comm.getDeclaredField("comm").apply { isAccessible = true }.set(null, null)
        (comm.getDeclaredField("users").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        app.startSignedIn(server)
        device.register(app.connector.mote(4098))
        app.waitUntil(20_000) { app.rowClickable("1002") }
        app.step("clicktext 1002")
        app.waitFor(1500)
        app.step("menu menu_conf_params")
        app.waitUntil(10_000) { app.screen().contains("\"Reload\"") }
    }

    private fun value(name: String): String {
        val row = app.findText(name).parent as android.view.ViewGroup
        return (row.findViewById<android.widget.TextView>(app.id("conf_param_list_value")))!!.text.toString()
    }

    /** Taps a row once and lets the single-tap delay pass, so its editor opens. */
    private fun tap(name: String) {
        app.step("clicktext $name")
        app.waitFor(600)
    }

    private fun ok() {
        app.step("clicktext OK")
        app.waitFor(1500)
    }

    @Test
    fun listsTheParamsThenANumberSetIsReadBackFromTheDevice() {
        openConfParams()
        assertEquals("120", value("RC interval"))
        assertEquals("Yes", value("PIR enabled"))
        assertEquals("example.org", value("Server address"))
        tap("RC interval")
        app.step("type conf_dialog_num_edit 90")
        ok()
        assertEquals(90L, device.get(8193).value)
        device.get(8193).value = 75 // changed on the device meanwhile
        app.step("click conf_param_toggle_load")
        app.waitUntil(10_000) { value("RC interval") == "75" }
    }

    @Test
    fun aNumberOutsideItsLimitsIsRefusedByTheEditor() {
        openConfParams()
        tap("RC interval")
        for (out in listOf("0", "1441", "")) {
            app.step("type conf_dialog_num_edit $out")
            assertTrue(app.screen(), app.screen().contains("\"OK\" [disabled]"))
        }
        app.step("type conf_dialog_num_edit 1440")
        assertTrue(app.screen().contains("\"OK\"\n"))
    }

    @Test
    fun eachEditorKindWritesItsValueToTheDevice() {
        openConfParams(advanced = true)
        tap("Server address")                       // string: SetBB fragments
        app.step("type conf_dialog_string_edit gateway.north-farm.example")
        ok()
        assertEquals("gateway.north-farm.example", device.text(4099))
        tap("PIR enabled")                          // boolean
        app.step("click conf_dialog_boolean_check")
        ok()
        assertEquals(0L, device.get(8308).value)
        tap("Photos per trigger")                   // number picker
        (app.find("conf_dialog_number_picker") as NumberPicker).value = 7
        ok()
        assertEquals(7L, device.get(8215).value)
        app.step("click conf_param_toggle_load")
        app.waitUntil(10_000) { value("Server address") == "gateway.north-farm.example" }
        assertEquals("No", value("PIR enabled"))
        assertEquals("7", value("Photos per trigger"))
    }
}
