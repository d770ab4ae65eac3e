package com.lorvinex.image

import android.graphics.drawable.BitmapDrawable
import androidx.preference.PreferenceManager
import com.lorvinex.confparam.param.ConfDeviceModel
import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.ImageAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.startSignedIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Pictures from a detector's camera, taken from the device screen and shown with the PIR overlay. */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageJourneyTest {
    private val server = WebUiStandIn()

    private val app = AppLauncher()
    /** The old detector 1003's camera. */
    private val camera get() = app.connector.mote(4099).state["image"] as ImageAnswers

    /**
     * Stopping the global Koin context lets the next test's app start its own dependency graph.
     */
    @After fun stopApp() = org.koin.core.context.stopKoin()

    /** Signs in with the search on the mote's channel, walks [afterSignIn], opens the mote's screen. */
    private fun openDevice(label: String, afterSignIn: List<String> = emptyList()) {
        val ctx = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so these values are in place before the app reads them at
        // start. A 100 ms round on one pass shortens the search, and show_pir_grid makes the
        // loader draw the overlay that the assertNotSame checks rely on.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putInt("motesearch_period", 100).putInt("motesearch_count", 1).putBoolean("show_pir_grid", true).commit()
        // These fields live on the class, not on a fragment instance, so a picture or state left
        // by an earlier test would otherwise satisfy this test's assertions.
        ImageHolderFragment.state = ImageHolderFragment.STATE_IDLE
        ImageHolderFragment.lastBitmap = null
        app.startSignedIn(server)
        afterSignIn.forEach { app.step(it) }
        // the whole search, so that the app moves the connector to the mote's channel
        for (i in 0..60) {
            // find throws while the view is absent; runCatching turns that into null or false, so
            // the loop simply waits. There are at most 61 rounds of 500 ms, about 30 s. When the
            // button reads "Scan" (idle) but the label has not shown, the scan is restarted on
            // rounds 9, 19, 29 and so on.
            val scan = runCatching { (app.find("device_list_toggle_scan") as android.widget.TextView).text }.getOrNull()
            val found = runCatching { app.findText(label) }.isSuccess
            if (scan == "Scan" && found) break
            if (scan == "Scan" && i % 10 == 9) app.step("click device_list_toggle_scan")
            app.waitFor(500)
        }
        app.step("clicktext $label")
        app.waitFor(2000)
    }

    /**
     * Returns the bitmap the TouchImageView currently draws, which the tests compare by identity
     * with ImageHolderFragment.lastBitmap.
     */
    private fun shown() = ((app.find("image_loader_image") as TouchImageView).drawable as BitmapDrawable).bitmap

    /**
     * A fixed 4 s wait, not a condition, so any transfer slower than that fails the next
     * assertion.
     */
    private fun load(button: String) {
        app.step("click $button")
        app.waitFor(4000)
    }

    @Test
    fun oldDetectorThumbnailThenFullPictureInFullscreenWithItsOverlay() {
        openDevice("1003")
        load("image_loader_start_thumb_toggle")
        assertEquals(app.screen(), 1024, ImageHolderFragment.lastBitmap.width)
        assertEquals(ImageConst.DetectorSetting.OLD_DAY_PIR_2_1_FT_V3, ImageHolderFragment.lastDetectorSetting)
        // With the grid on, the view shows a copy drawn over, so it is a different object from
        // lastBitmap.
        assertNotSame(ImageHolderFragment.lastBitmap, shown()) // drawn over with the grid
        app.step("click image_loader_image")
        load("image_loader_start_full_toggle")
        assertEquals(app.screen(), 752, ImageHolderFragment.lastBitmap.width)
        assertEquals(ImageConst.DetectorSetting.OLD_NIGHT_PIR_2_1_FT_V3, ImageHolderFragment.lastDetectorSetting)
        // Turning the grid off makes the view show lastBitmap itself, the 752-wide full picture.
        app.step("click image_loader_show_pir_grid")
        assertSame(ImageHolderFragment.lastBitmap, shown())
    }

    @Test
    fun cameraAsksTheModelThenTakesThumbnailAndFullPicture() {
        openDevice("1001")
        load("image_loader_start_thumb_toggle")
        assertEquals(app.screen(), 1280, ImageHolderFragment.lastBitmap.width)
        // The same model code gives the thumbnail's setting with false here and the full picture's
        // setting with true below.
        assertEquals(ConfDeviceModel.getDetectorSetting(0x4321, false), ImageHolderFragment.lastDetectorSetting)
        assertNotSame(ImageHolderFragment.lastBitmap, shown())
        app.step("click image_loader_image")
        load("image_loader_start_full_toggle")
        assertEquals(app.screen(), 640, ImageHolderFragment.lastBitmap.width)
        assertEquals(ConfDeviceModel.getDetectorSetting(0x4321, true), ImageHolderFragment.lastDetectorSetting)
    }

    @Test
    fun lostPiecesAreAskedForAgainAndFilled() {
        openDevice("1003")
        camera.drop.add(2)
        load("image_loader_start_thumb_toggle")
        // The second entry is the loader asking again for the dropped piece 2 alone, after which
        // the 1024-wide picture still completes.
        assertEquals(listOf("frames 0+0", "frames 2+1"), camera.asked)
        assertEquals(app.screen(), 1024, ImageHolderFragment.lastBitmap.width)
    }

    @Test
    fun aPictureRequestUnansweredEndsInTheFailureShown() {
        openDevice("1003")
        camera.silent = true
        app.step("click image_loader_start_thumb_toggle")
        // The paused main looper runs every task due within the next 31 s at once, so the time
        // limit fires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)) // the request's time limit
        assertTrue(app.screen(), app.screen().contains("\"Image request failed\""))
        // The loader returns to idle, so another request can be started after the failure.
        assertEquals(ImageHolderFragment.STATE_IDLE, ImageHolderFragment.state)
    }

    @Test
    fun autosaveWritesThePictureIntoTheChosenFolder() {
        val folder = File(RuntimeEnvironment.getApplication().cacheDir, "pictures").apply { mkdirs() }
        // These steps open the save-images settings, pick the folder, tick autosave, confirm, and
        // go back twice to the device list before the search.
        openDevice("1003", listOf("menu menu_settings", "clicktext Advanced settings", "clicktext Save images",
            "click image_autosave_dir_browse", "pick $folder", "click enable_image_autosave_check", "clicktext OK", "back", "back"))
        load("image_loader_start_thumb_toggle")
        // The saved file must hold exactly the camera's bytes. On failure, the message lists what
        // the folder does contain.
        assertArrayEquals(folder.list()!!.joinToString(), camera.oldJpeg, File(folder, "1003_old_1_thumb.jpg").readBytes())
    }
}
