package com.lorvinex.smartexp.prefs

import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.standin.StandInCa
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.waitUntil
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.startOnline
import com.lorvinex.tools.stopApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The phone's own DSec certificate, loaded from a .nks file through the profile's certificate
 * card; the key exchange falls back to it when the server gives no certificate.
 */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class PhoneCertJourneyTest {
    private val server = WebUiStandIn()

    private val app = RecordingLauncher()

    @After fun stop() = stopApp()

    @Test
    fun aCertificateLoadedFromAFileIsShownAndUsedWhenTheServerGivesNone() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "field phone.nks")
        file.writeBytes(StandInCa().phoneKeySet(0x0D, "Test root A", "field phone"))
        val wrong = File(RuntimeEnvironment.getApplication().filesDir, "notes.txt").apply { writeText("x") }
        app.startOnline(server)
        app.step("menu menu_change_account")
        assertTrue(app.screen(), app.screen().contains("\"No certificate chosen\""))
        app.step("click btnChangeCert")
        app.step("click dsec_cert_file_browse")
        app.step("pick $wrong")
        assertTrue(app.screen(), app.screen().contains("\"No file chosen\""))
        app.step("click dsec_cert_file_browse")
        app.step("pick $file")
        app.step("clicktext Load")
        assertTrue(app.screen(), app.screen().contains("#tvLocalCertName \"field phone.nks\""))
        assertTrue(app.screen(), app.saw("Certificate loaded"))
        app.step("back")
        // the server has no certificate for the phone this time: the key exchange takes the file's
        server.fail("/api/v1/device/$GUID/certificate", times = 20)
        app.step("clicktext $GUID")
        app.waitUntil(20_000) { app.keyExchangeDone() }
    }

    companion object {
        const val GUID = "0012000000000001"
    }
}
