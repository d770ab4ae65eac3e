/*
 * Checks the device screen's certificate fetch for mote 4097. After the key exchange on opening,
 * the menu item stores the server's certificate in the default shared preferences under
 * "dsec_cert". Once the server's certificate path is made to fail, the same item reports the
 * failure.
 */
package com.lorvinex.feature.certFetching

import android.util.Base64
import androidx.preference.PreferenceManager
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.standin.StandInCa
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.waitUntil
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.tools.openDevice
import com.lorvinex.tools.stopApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** "Fetch device certificate" in the device screen's menu of mote 4097 (0012000000000001). */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class FetchCertJourneyTest {
    private val server = WebUiStandIn()

    private val app = RecordingLauncher()

    @After fun stop() = stopApp()

    @Test
    fun theServersCertificateForTheDeviceIsKeptAsThePhonesAndAFailureIsTold() {
        app.openDevice(server, GUID)
        app.waitUntil(30_000) { app.keyExchangeDone() }
        app.step("menu menu_fetch")
        assertTrue(app.screen(), app.waitToSee("Certificate loaded", 10_000))
        // the server signed it for the device's own certificate: caId 0x0D under the device's root
        val kept = Base64.decode(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .getString("dsec_cert", null)!!, Base64.NO_WRAP)
        assertEquals(0x0D, kept[0].toInt())
        assertTrue(StandInCa.verifies(kept.copyOfRange(43, 139), StandInCa().rootPublic("Test root A")))
        // From here that server path fails, so the second fetch must show the failure text.
        server.fail("/api/v1/device/$GUID/certificate")
        app.step("menu menu_fetch")
        assertTrue(app.screen(), app.waitToSee("Could not fetch the certificate", 10_000))
    }

    companion object {
        const val GUID = "0012000000000001"
    }
}
