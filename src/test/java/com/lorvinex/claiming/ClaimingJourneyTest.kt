package com.lorvinex.claiming

import com.lorvinex.launcher.AppLauncher
import com.lorvinex.standin.ClaimAnswers
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.WebUiStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import com.lorvinex.testing.waitUntil
import com.lorvinex.testing.prepareStart

/** Claiming an unclaimed mote from the device list, and unclaiming one from the device screen. */
@RunWith(FreshProcessRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi", shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class ClaimingJourneyTest {
    companion object {
        const val UNCLAIMED = "0014000000000003"
    }

    private val app = AppLauncher()
    /** One server per test: claims and unclaims change its devices. */
    private val server = WebUiStandIn()

    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        server.close()
    }

    /** Signs in with a one-channel search (15) and the unclaimed mote 4099 moved onto it. */
    private fun startWithUnclaimedMote(): ClaimAnswers {
        prepareStart()
        app.start()
        val mote = app.connector.mote(4099)
        mote.channel = 15
        val answers = mote.state["claim"] as ClaimAnswers
        // startSignedIn's steps after start()
        app.step("type server ${server.url}")
        app.waitUntil(30_000) { app.screen().contains("#loginPassword") }
        app.step("click loginPassword")
        app.step("type username alice")
        app.step("type password alice-pass")
        app.step("click login")
        app.waitFor(2000)
        app.step("clicktext North Farm")
        // All three must hold at once: the unclaimed GUID is listed, the search has ended and the
        // verifying bar is gone. Only then do the claim steps run.
        app.waitUntil(30_000) { app.screen().let { it.contains(UNCLAIMED) && it.contains("Search finished") && !it.contains("#deviceListVerifyingBar") } }
        return answers
    }

    /**
     * Selects every listed device, opens the claim dialog, picks the Barn area in its tree and
     * confirms. It returns without waiting, so callers wait for the "Claimed" or "Error" label.
     */
    private fun claimIntoBarn() {
        app.step("clicktext Select all")
        app.step("click device_list_claim_button")
        app.waitFor(1500)
        if (!app.screen().contains("\"Barn\" [clickable]")) app.step("clicktext Expand") // the tree keeps its expansion from an earlier claim
        app.step("clicktext Barn")
        app.step("clicktext OK")
    }

    @Test
    fun claimsAnUnclaimedMoteIntoTheAreaChosenInTheTree() {
        startWithUnclaimedMote()
        claimIntoBarn()
        app.waitUntil(60_000) { app.screen().contains("\"Claimed\"") }
        assertTrue(app.connector.mote(4099).claimed)
        assertEquals(false, serverDevice(UNCLAIMED).getBoolean("is_unclaimed"))
    }

    @Test
    fun aClaimTheServerRefusesShowsAClaimErrorAndCanBeRetried() {
        val answers = startWithUnclaimedMote()
        answers.badSignature = true
        claimIntoBarn()
        app.waitUntil(60_000) { app.screen().contains("\"Error\"") }
        // A refused claim leaves the server's device unclaimed. After badSignature is cleared, the
        // same steps claim it, so the error state does not block a retry.
        assertEquals(true, serverDevice(UNCLAIMED).getBoolean("is_unclaimed"))
        answers.badSignature = false
        claimIntoBarn()
        app.waitUntil(60_000) { app.screen().contains("\"Claimed\"") }
        assertEquals(false, serverDevice(UNCLAIMED).getBoolean("is_unclaimed"))
    }

    @Test
    fun aTapOnADeviceInClaimErrorThatTheServerHoldsSetsItsClaimFlag() {
        val answers = startWithUnclaimedMote()
        answers.badSignature = true
        claimIntoBarn()
        app.waitUntil(60_000) { app.screen().contains("\"Error\"") }
        // Only the server's record is changed here; the tap on the errored row must then bring the
        // label to "Claimed" and set the mote's own claim flag.
        server.device("""{"guid":"$UNCLAIMED","is_unclaimed":false}""") // claimed on the server meanwhile
        app.step("clicktext $UNCLAIMED")
        app.waitUntil(60_000) { app.screen().contains("\"Claimed\"") }
        assertTrue(app.connector.mote(4099).claimed)
    }

    @Test
    fun unclaimsAClaimedMoteFromTheDeviceScreen() {
        startWithUnclaimedMote()
        app.step("clicktext 0012000000000001")
        app.waitFor(5000)
        app.step("menu menu_unclaim")
        app.step("clicktext OK")
        // substringAfter returns the empty default when the "Unclaimed devices" heading is absent,
        // so the wait ends only once the GUID is listed below that heading.
        app.waitUntil(30_000) { app.screen().substringAfter("Unclaimed devices", "").contains("0012000000000001") }
        assertEquals(false, app.connector.mote(4097).claimed)
        assertEquals(true, serverDevice("0012000000000001").getBoolean("is_unclaimed"))
    }

    /** The device as the server lists it to alice. */
    private fun serverDevice(guid: String): JSONObject {
        // Posts a JSON body, with a bearer token when one is given, and parses the reply as one
        // JSON object; an error status makes inputStream throw, which fails the test.
        fun post(path: String, body: String, token: String?): JSONObject {
            val c = URL(server.url + path).openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            c.outputStream.use { it.write(body.toByteArray()) }
            return JSONObject(c.inputStream.bufferedReader().readText())
        }
        // Each call signs in as alice anew, asks for a list of just this GUID and takes the first
        // entry.
        val token = post("/api/v3/auth/login", """{"username":"alice","password":"alice-pass"}""", null).getString("token")
        return post("/api/v3/device/list", """{"guids":["$guid"]}""", token).getJSONArray("entries").getJSONObject(0)
    }
}
