package com.lorvinex.confparam

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import android.widget.ListView
import androidx.work.WorkManager
import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.ConfParamAnswers
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.db.entity.ConfigurationEntity
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.fromDatabase
import com.lorvinex.testing.startOnline
import com.lorvinex.testing.startSignedIn
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.robolectric.annotation.Config
import com.lorvinex.testing.rowClickable
import com.lorvinex.testing.waitUntil
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.prepareStart

/** A bridge's configuration parameters, listed, edited and reset from its device screen. */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class ConfParamsJourneyTest {
    /** One WebUI stand-in per test: what a test's app leaves behind can't reach the next one's server. */
    private val server = WebUiStandIn()
    private val app = AppLauncher()
    /** The bridge's parameter table (stubs/device/standin.json). */
    private val device get() = app.connector.mote(4098).state["conf_params"] as ConfParamAnswers

    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        app.connector.switchOff()
        server.close()
    }

    /**
     * Signs in (search on channel 15 only), opens the bridge 1002 and its parameter list; [online]:
     * with a network that the server sync's workers accept, the server at [url].
     */
    private fun openConfParams(advanced: Boolean = false, online: Boolean = false, url: String = server.url) {
        setPrefs("enable_advanced_conf" to advanced)
        if (!online) prepareStart()
        if (online) {
            app.startOnline(url)
            // The sync starts once the search has ended and the devices heard are verified; it is
            // skipped while a key exchange runs, so the device is opened after it has started.
            app.waitUntil(30_000) { SmartApp.instance().synchroFragment != null }
        } else app.startSignedIn(server)
        app.waitUntil(20_000) { app.rowClickable("1002") }
        app.step("clicktext 1002")
        app.waitFor(1500)
        app.step("menu menu_conf_params")
        app.waitUntil(30_000) { app.screen().contains("\"Reload\"") }
    }

    /** The parameter list's row named [name], scrolled into view. */
    private fun row(name: String): ViewGroup {
        val list = (app.find("conf_param_toggle_load").parent as ViewGroup).findViewById<RecyclerView>(app.id("list"))!!
        val position = (list.adapter as ConfParamsAdapter).currentList.indexOfFirst { it.name == name }
        list.scrollToPosition(position)
        app.settle(100)
        return list.findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup
    }

    private fun value(name: String): String {
        val row = row(name)
        return (row.findViewById<android.widget.TextView>(app.id("conf_param_list_value")))!!.text.toString()
    }

    /** Taps a row once and lets the single-tap delay pass, so its editor opens. */
    private fun tap(name: String) {
        row(name)
        app.step("clicktext $name")
        app.waitFor(600)
    }

    private fun ok() {
        app.step("clicktext OK")
        app.waitFor(1500)
    }

    /** The first view of type [T] in the windows shown, the top one first. */
    private fun <T : View> shown(type: Class<T>): T {
        fun inside(v: View): T? = if (type.isInstance(v)) type.cast(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { inside(g.getChildAt(it)) } }
        return app.windows().reversed().firstNotNullOf { inside(it) }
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
        app.waitUntil(30_000) { value("RC interval") == "75" }
    }

    @Test
    fun aNumberOutsideItsLimitsIsRefusedByTheEditor() {
        openConfParams(advanced = true)
        tap("RC interval")
        for (out in listOf("0", "1441", "")) {
            app.step("type conf_dialog_num_edit $out")
            assertTrue(app.screen(), app.screen().contains("\"OK\" [disabled]"))
        }
        app.step("type conf_dialog_num_edit 1440")
        assertTrue(app.screen().contains("\"OK\"\n"))
        app.step("clicktext Cancel")
        // The device model in hex: a lens code not in its table (day lens 9), a value over its max
        tap("Device model")
        for (out in listOf("4409", "4486", "")) {
            app.step("type conf_dialog_num_edit $out")
            assertTrue(app.screen(), app.screen().contains("\"OK\" [disabled]"))
        }
        app.step("type conf_dialog_num_edit 2132")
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
        app.step("set conf_dialog_number_picker 7")
        ok()
        assertEquals(7L, device.get(8215).value)
        app.step("click conf_param_toggle_load")
        app.waitUntil(30_000) { value("Server address") == "gateway.north-farm.example" }
        assertEquals("No", value("PIR enabled"))
        assertEquals("7", value("Photos per trigger"))
    }

    @Test
    fun listFrequencySimHexPortAndTimeEditorsWriteTheirValues() {
        openConfParams(advanced = true)
        // A double tap re-reads the transmit power; its choices are then still each listed once.
        row("869 radio transmit power")
        app.step("clicktext 869 radio transmit power")
        app.step("clicktext 869 radio transmit power")
        app.waitFor(1500)
        tap("869 radio transmit power")             // list picker: 14 dBm down to -11, then -12, -24, -40
        val choices = shown(ListView::class.java).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }
        assertEquals(29, choices.size)
        assertEquals(choices.distinct(), choices)
        shown(ListView::class.java).setSelection(choices.indexOf(0L))
        app.settle(200)
        app.step("clicktext 0 dBm")
        ok()
        assertEquals(0x40L or 31, device.get(516).value)
        tap("869 radio frequency")                  // preset channels
        app.step("clicktext Channel 2: 866.500 MHz")
        ok()
        assertEquals(866500000L, device.get(518).value)
        tap("Use integrated SIM")                   // radio group
        app.step("click radio_esim3")
        ok()
        assertEquals(2L, device.get(4108).value)
        tap("Device model")                         // hex
        app.step("type conf_dialog_num_edit 2132")
        ok()
        assertEquals(0x2132L, device.get(8259).value)
        tap("Server port")                          // a number, sent as the device's string
        app.step("type conf_dialog_num_edit 8080")
        ok()
        assertEquals("8080", device.text(4100))
        tap("Mon arming stop")                      // time of day
        app.step("set timePicker 18:30")
        ok()
        assertEquals(18 * 60L + 30, device.get(8231).value)
        app.step("click conf_param_toggle_load")
        app.waitUntil(30_000) { value("869 radio transmit power") == "0 dBm" }
        assertEquals("866.500 MHz", value("869 radio frequency"))
        assertEquals("Automatic", value("Use integrated SIM"))
        assertEquals("2132", value("Device model"))
        assertEquals("8080", value("Server port"))
        assertEquals("6:30 PM", value("Mon arming stop"))
    }

    @Test
    fun linkQualityIsListedAndRowsAreCopiedToTheClipboard() {
        openConfParams(advanced = true)
        tap("Link Quality")
        val links = listOf("1002: quality 200, path loss 90, signal 40, LQI 105",
            "1001: quality 150, path loss 100, signal 30, LQI 80")
        for (link in links) assertTrue(app.screen(), app.screen().contains(link))
        assertEquals(2, Regex("quality \\d").findAll(app.screen()).count())   // the empty record 0xFFFF is left out
        app.step("clicktext OK")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        row("RC interval").performLongClick()
        assertEquals("120", clipboard.primaryClip!!.getItemAt(0).text.toString())
        row("Link Quality").performLongClick()
        assertEquals(links.joinToString("; "), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun factoryResetSetsEachChangedParamBackToItsDefault() {
        openConfParams(advanced = true)
        shown(Toolbar::class.java).showOverflowMenu()       // opening the menu enables the item
        app.settle(300)
        app.step("clicktext Factory reset")
        app.step("clicktext Yes")
        // the reset writes each changed param in turn
        app.waitUntil(30_000) { device.get(8230).value == 0L && device.get(8215).value == 1L && device.get(8193).value == 60L
            && device.get(516).value == (0x40L or 63) && device.get(8231).value == 0L }
        assertEquals(0x4321L, device.get(8259).value)  // the device model is kept
        assertEquals("9000", device.text(4100))        // bulk buffers are kept
        app.waitUntil(5_000) { value("RC interval") == "60" }
    }

    @Test
    fun selectAllStartTimesEditsEachStartTimeAtOnce() {
        openConfParams()
        row("Mon arming start").performLongClick()
        app.settle(200)
        app.step("menu action_select_all_start_times")
        assertTrue(app.screen(), app.screen().contains("2 selected"))
        app.step("menu action_edit")
        app.step("set timePicker 6:15")
        ok()
        app.waitUntil(30_000) { device.get(8232).value == 375L }
        assertEquals(375L, device.get(8230).value)
        assertEquals(1020L, device.get(8231).value)  // a stop time: not selected
    }

    @Test
    fun aValueSetOnThePhoneIsOnTheServerAfterTheSync() {
        openConfParams(online = true)
        tap("RC interval")
        app.step("type conf_dialog_num_edit 90")
        ok()
        app.waitUntil(20_000) { server.device("""{"guid":"0013000000000002"}""").contains("\"8193\":90") }
    }

    @Test
    fun aValueStoredWhileTheSaveRequestRunsIsKeptForTheNextSync() {
        // the phone stores 100 for RC interval while the request saving its 90 is on the way
        val passThrough = passThrough { body ->
            if ("\"8193\":90" in body)
                GlobalContext.get().get<AppData>().database.configurationDao().insert(ConfigurationEntity(BRIDGE, 8193, 100))
        }
        try {
            openConfParams(online = true, url = "http://127.0.0.1:${passThrough.address.port}")
            tap("RC interval")
            app.step("type conf_dialog_num_edit 90")
            ok()
            app.waitUntil(20_000) { server.device("""{"guid":"$BRIDGE"}""").contains("\"8193\":90") }
            val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            app.waitUntil(10_000) { work.getWorkInfosForUniqueWork("COMMIT_CONFIGURATIONS").get().all { it.state.isFinished } }
            assertEquals(100L, storedRcInterval())
            app.step("back")                                // leaving the list syncs again
            app.waitUntil(20_000) { server.device("""{"guid":"$BRIDGE"}""").contains("\"8193\":100") }
        } finally {
            passThrough.stop(0)
            (passThrough.executor as ExecutorService).shutdown()
        }
    }

    /** The RC interval the phone holds for the next sync, if any. */
    private fun storedRcInterval(): Long? = fromDatabase { db ->
        runBlocking { db.configurationDao().getDeviceConfigurations(BRIDGE) }.find { it.paramId == 8193L }?.paramValue
    }

    /** A server on 127.0.0.1 that hands each request on to the stand-in, each save request's body first to [onSave]. */
    private fun passThrough(onSave: (String) -> Unit): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { x ->
            val body = x.requestBody.readBytes()
            if (x.requestURI.path == "/api/v1/device/save_device_configuration") onSave(String(body))
            val c = URL(server.url + x.requestURI).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.requestMethod = x.requestMethod
            x.requestHeaders.forEach { (name, values) -> values.forEach { c.addRequestProperty(name, it) } }
            if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(body) } }
            val answer = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            c.headerFields.forEach { (name, values) ->
                if (name != null && name.lowercase() !in setOf("content-length", "transfer-encoding", "connection")) x.responseHeaders[name] = values
            }
            x.sendResponseHeaders(c.responseCode, if (answer.isEmpty()) -1 else answer.size.toLong())
            x.responseBody.use { it.write(answer) }
        }
        start()
    }

    companion object {
        /** The bridge 1002. */
        const val BRIDGE = "0013000000000002"
    }
}
