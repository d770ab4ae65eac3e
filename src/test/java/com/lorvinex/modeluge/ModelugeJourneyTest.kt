package com.lorvinex.modeluge

import android.os.Looper
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.launcher.AsyncFilter
import com.lorvinex.standin.ConfParamAnswers
import com.lorvinex.standin.FirmwareAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.waitUntil
import com.lorvinex.tools.openDevice
import com.lorvinex.tools.stopApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The device screen's firmware upgrade: device info, the upload, reprogram and the device's new identity. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class, AsyncFilter::class])
class ModelugeJourneyTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test has its own server and launcher.
     */
    private val server = WebUiStandIn()
    private val app = RecordingLauncher()
    /** The detector 1001 runs 1.0, its flash takes segments of 32 bytes; its camera module runs 3.0, 48 bytes. */
    private val firmware get() = app.connector.mote(4097).state["firmware"] as FirmwareAnswers
    private val camera get() = app.connector.mote(4097).state["camera_firmware"] as FirmwareAnswers
    private val conf get() = app.connector.mote(4097).state["conf_params"] as ConfParamAnswers

    /**
     * stopApp comes from the shared test tools and runs before the server closes.
     */
    @After fun stop() {
        stopApp()
        server.close()
    }

    /** Opens the upgrade screen as [openScreen] does and starts the upgrade, with the detector's [fault]. */
    private fun openUpgrade(image: String = "detector-2.1.0.xml", menu: String = "menu_modeluge",
                            fault: FirmwareAnswers.() -> Unit = {}, write: (File) -> Unit = ::detectorImage) {
        // The fault is set once the screen is open and before Program is clicked, so it applies to
        // the upload this call starts. "Continue" confirms the dialog that Program raises.
        openScreen(image, menu, write)
        firmware.fault()
        app.step("click modeluge_toggle_program")
        app.step("clicktext Continue")
    }

    /** The program starts with its version, 2.1, as the stand-in reads it after booting. */
    private fun detectorImage(file: File) {
        // There are 100 bytes, 1 to 100, with the first two overwritten by the version bytes 2 and
        // 1.
        firmwareFile(file, ByteArray(100) { i -> (i + 1).toByte() }.also { p -> p[0] = 2; p[1] = 1 },
            type = 10, version = "2.1.0", uidhash = 0x1a2b3c4d)
    }

    /**
     * Opens the detector's upgrade screen ([menu]) with [image] in the app's firmware folder (as an
     * import leaves it) and checks that the device's info selected it.
     */
    private fun openScreen(image: String, menu: String, write: (File) -> Unit) {
        setPrefs("enable_device_upgrades" to true, "enable_server_sync" to false)
        // The file must exist before the device is opened, because the image is chosen from this
        // folder when the device info arrives.
        write(File(RuntimeEnvironment.getApplication().getDir("firmware", 0), image))
        app.openDevice(server, "0012000000000001")
        app.step("menu $menu")
        assertTrue(app.screen(), app.waitToSee("Device information received"))
        // Program becomes enabled only once an image has been chosen.
        app.waitUntil(3000) { app.find("modeluge_toggle_program").isEnabled }
        assertTrue(app.screen(), "\"$image\"" in app.screen())
    }

    @Test
    fun deviceInfoIsShownWhenNoImageFitsTheDevice() {
        setPrefs("enable_device_upgrades" to true, "enable_server_sync" to false)
        // The only image present is of type 18, and the screen reports that none is available for
        // this detector.
        firmwareFile(File(RuntimeEnvironment.getApplication().getDir("firmware", 0), "siren.xml"), ByteArray(16), type = 18)
        app.openDevice(server, "0012000000000001")
        app.step("menu menu_modeluge")
        assertTrue(app.screen(), app.waitToSee("Device information received"))
        app.waitFor(300)
        val screen = app.screen()
        assertTrue(screen, "\"No firmware image available\"" in screen && "#firmware_list_version \"1.0\"" in screen)
        // With no image, the Program button stays disabled.
        assertTrue(screen, "#modeluge_toggle_program \"Program\" [disabled]" in screen)
    }

    @Test
    fun upgradeWithASegmentLostOnTheWayRunsTheNewImageAndRestoresTheSettings() {
        openUpgrade(fault = { lose.add(1) })
        assertTrue(app.screen(), app.waitToSee("Programming accepted", 30_000))
        // a reprogrammed device boots into the defaults; the app writes the settings back
        conf.get(8193).value = 60
        // 100 bytes at 32 per segment is 4 segments, since 32 + 32 + 32 + 4 = 100. The lost
        // segment 1 is sent once more, giving 5.
        assertEquals(4 + 1, firmware.segmentsReceived.get())
        // the app gives the device 30 s to flash and boot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(app.screen(), app.waitToSee("Upgrade done", 30_000))
        // The device's uidhash after the upgrade equals the one written into detectorImage.
        assertEquals(0x1a2b3c4dL, firmware.uidhash)
        val info = SmartApp.instance().accessedDevice.infoMessage
        assertEquals("2.1", "${info.swMajorVersion}.${info.swMinorVersion}")
        assertEquals(120L, conf.get(8193).value)
        // After a successful upgrade, the toggle's label becomes "Reprogram".
        assertTrue(app.screen(), "\"Reprogram\"" in app.screen())
    }

    @Test
    fun anotherImageIsChosenAndItsUpgradeCancelledThenReprogrammed() {
        openScreen("detector-2.1.0.xml", "menu_modeluge") {
            detectorImage(it)
            // A second, older image with its own uidhash, so the test can tell which one reached
            // the slot.
            firmwareFile(File(it.parentFile, "detector-2.0.5.xml"), ByteArray(60) { i -> i.toByte() }.also { p -> p[0] = 2; p[1] = 0 },
                type = 10, version = "2.0.5", uidhash = 0x0a0b0c0d)
        }
        firmware.silent.add(0xAA)
        app.step("click modeluge_change_image")
        app.step("clicktext detector-2.0.5.xml")
        app.step("clicktext OK")
        assertTrue(app.screen(), "\"detector-2.0.5.xml\"" in app.screen() && "\"2.0.5\"" in app.screen())
        app.step("click modeluge_toggle_program")
        app.step("clicktext Continue")
        assertTrue(app.screen(), app.waitToSee("Requesting slot information…", 20_000))
        // Clicking the toggle while it runs cancels the upgrade.
        app.step("click modeluge_toggle_program")
        assertTrue(app.screen(), app.waitToSee("Upgrade cancelled", 3000))
        app.waitUntil(3000) { "\"Reprogram\"" in app.screen() }
        firmware.silent.clear()
        app.step("click modeluge_toggle_program")
        assertTrue(app.screen(), app.waitToSee("Programming accepted", 30_000))
        // The slot holds the chosen 2.0.5 image, not the image selected at first.
        assertEquals(0x0a0b0c0dL, firmware.slotUidhash)
    }

    @Test
    fun aDeviceErrorFailsTheUpgradeAndRetryStartsItAgain() {
        openUpgrade(fault = { errorTo = 0xAB; errorCode = 3 })
        assertTrue(app.screen(), app.waitToSee("Upgrade failed", 30_000))
        app.waitUntil(3000) { "\"Retry\"" in app.screen() }
        // The error stops the upgrade before any reprogram of the detector.
        assertEquals(0, firmware.reprograms.get())
        assertTrue(app.screen(), app.saw("Error code 3"))
        app.step("clicktext OK")
        // -1 turns the injected error off, so the retry runs through.
        firmware.errorTo = -1
        app.step("click modeluge_toggle_program")
        assertTrue(app.screen(), app.waitToSee("Programming accepted", 30_000))
    }

    @Test
    fun cameraModuleUpgradeRunsTheNewImage() {
        openUpgrade("camera-3.2.0.xml", "menu_cam_modeluge") {
            // 150 bytes at the camera's 48 per segment make 4 segments. The camera_image root and
            // the extra ident tag mark the file as a camera module image of type 14.
            firmwareFile(it, ByteArray(150) { i -> i.toByte() }.also { p -> p[0] = 3; p[1] = 2 }, type = 14, version = "3.2.0",
                uidhash = 0x3c3c3c3c, root = "camera_image", ident = mapOf("tms320c6x_compiler_version" to "8.3.5"))
        }
        assertTrue(app.screen(), app.waitToSee("Programming accepted", 30_000))
        // the app gives the camera module 20 s to flash and boot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(app.screen(), app.waitToSee("Upgrade done", 30_000))
        assertEquals(0x3c3c3c3cL, camera.uidhash)
        assertEquals("3.2", "${camera.major}.${camera.minor}")
        // Upgrading the camera module leaves the detector's own firmware untouched.
        assertEquals(0, firmware.reprograms.get())
    }
}
