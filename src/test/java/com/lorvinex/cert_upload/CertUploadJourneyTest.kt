package com.lorvinex.cert_upload

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.lorvinex.smartexp.R
import com.lorvinex.standin.CertAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.waitUntil
import com.lorvinex.tools.openDevice
import com.lorvinex.tools.stopApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/**
 * The certificate change of mote 4097 (0012000000000001), from its device screen's menu: the
 * root-key list from the server, the bundle, the change on AM 134 and the key exchange that
 * confirms it; the mote trusts only "Test root A".
 */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class CertUploadJourneyTest {
    private val server = WebUiStandIn()

    private val app = RecordingLauncher()

    @After fun stop() = stopApp()

    /** Opens the change screen of mote 4097 and starts the change to [root] as a user picks it. */
    private fun changeTo(root: String): CertAnswers {
        // as the developer settings' "Certificate change" switch turns it on (SettingsJourneyTest); no
        // server sync, whose start when the search ends would race the key exchange on opening
        setPrefs("enable_cert_upload" to true, "enable_server_sync" to false)
        val answers = app.openDevice(server, GUID).state["cert"] as CertAnswers
        // the key exchange on opening brings the mote's current certificate, which the bundle request sends
        app.waitUntil(15_000) { app.keyExchangeDone() }
        assertTrue(app.top()!!.findViewById<Toolbar>(R.id.action_bar)!!.menu.findItem(R.id.menu_cert_upload).isVisible)
        app.step("menu menu_cert_upload")
        app.waitUntil(30_000) { app.screen().contains("Choose a certificate") }
        app.step("select device_cert_spinner $root")
        app.step("menu menu_log_window")
        app.step("click cert_change_button")
        return answers
    }

    @Test
    fun theMoteTakesTheNewCertificateAndTheLinkIsConfirmedWithIt() {
        val answers = changeTo("Test root A")
        app.waitUntil(60_000) { app.screen().contains("Certificate changed") }
        val screen = app.screen()
        assertTrue(screen, screen.contains("Cert change successful") && screen.contains("\"Change certificate\""))
        // the mote holds the bundle's key set for itself: its GUID, the end-user caId 0x0D
        assertEquals(0x0D, answers.loaded!![0].toInt())
    }

    @Test
    fun aRootTheMoteDoesNotTrustIsRefused() {
        val answers = changeTo("Test root B")
        app.waitUntil(60_000) { app.screen().contains("Failed with error ROOT NOT FOUND") }
        assertNull(answers.loaded)
    }

    @Test
    fun aBundleTheServerRefusesEndsTheChangeFailed() {
        server.fail("/api/v3/cert/$GUID/cert_change_bundle")
        val answers = changeTo("Test root A")
        app.waitUntil(30_000) { app.screen().contains("Failed: could not load the certificate") }
        assertTrue(app.screen(), app.screen().contains("\"Change certificate\""))
        assertNull(answers.loaded)
    }

    @Test
    fun theSystemRestoresTheActivityWhileTheChangeIsShown() {
        changeTo("Test root A")
        fun progressShown() = (app.top() as FragmentActivity).supportFragmentManager.fragments.any { it is CertUploadProgressFragment }
        assertTrue(progressShown())
        val shown = app.stack.removeLast()
        // the system ends the activity in the background and later restores it from its saved state
        val state = Bundle()
        shown.pause().saveInstanceState(state).stop().destroy()
        app.stack.addLast(Robolectric.buildActivity(shown.get().javaClass, shown.intent).setup(state))
        app.settle(500)
        assertTrue(progressShown())
    }

    companion object {
        const val GUID = "0012000000000001"
    }
}
