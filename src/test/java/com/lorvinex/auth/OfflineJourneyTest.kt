/*
 * The test writes two files into the app's files directory: a key set made by StandInCa and a text
 * file. It then walks the offline flow: the text file is refused, the .nks file is accepted, the
 * search runs, and device 1001 is chosen. RecordingLauncher keeps what was shown, so saw() can
 * check a message that may already be gone from the screen.
 */
package com.lorvinex.auth

import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.standin.StandInCa
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.prepareStart
import com.lorvinex.testing.rowClickable
import com.lorvinex.testing.waitUntil
import com.lorvinex.tools.stopApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** Offline use from the first screen: a .nks certificate of the phone's files, then a search and a key exchange with no server. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class OfflineJourneyTest {
    private val app = RecordingLauncher()

    @After fun stop() = stopApp()

    @Test
    fun aPickedCertificateServesTheKeyExchangeAndAnotherFileIsRefused() {
        val files = RuntimeEnvironment.getApplication().filesDir
        // The file holds the bytes of StandInCa's phone key set, under the .nks name the picker is
        // expected to accept.
        File(files, "phone.nks").writeBytes(StandInCa().phoneKeySet(0x0D, "Test root A", "field phone"))
        File(files, "notes.txt").writeText("x")
        prepareStart()
        app.start()
        app.step("clicktext Use offline")
        app.step("click select_certificate_button")
        app.step("pick $files/notes.txt")
        // The refusal must leave no certificate chosen, so the continue step below depends on the
        // second pick.
        assertTrue(app.screen(), app.saw("Not a certificate file") && "\"No certificate chosen\"" in app.screen())
        app.step("click select_certificate_button")
        app.step("pick $files/phone.nks")
        // The chosen certificate is shown by its file name.
        assertTrue(app.screen(), "#certificate_name_text \"phone.nks\"" in app.screen())
        app.step("click continue_button")
        // Waits up to 30 s until the search has ended with the Scan label back and device 1001
        // listed as a clickable row.
        app.waitUntil(30_000) { app.rowClickable("1001") && "\"Scan\"" in app.screen() }
        app.step("clicktext 1001")
        // Passes only when the key exchange finishes within 20 s.
        app.waitUntil(20_000) { app.keyExchangeDone() }
    }
}
