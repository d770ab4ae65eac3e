package com.lorvinex.auth

import android.widget.EditText
import com.lorvinex.auth.ui.prelogin.PreLoginActivity
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.restart
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.startSignedIn
import com.lorvinex.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The session kept by the server's cookie: across a restart of the app, and when the server ends it. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class SessionJourneyTest {
    private val server = WebUiStandIn()
    private val app = RecordingLauncher()

    /** No server sync: what the phone shows after the restart comes from its own database. */
    @Before fun oneChannelSearch() = setPrefs("enable_server_sync" to false, "search_channel" to 15,
        "motesearch_period" to 1000, "motesearch_count" to 1)

    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        server.close()
    }

    private fun searchEnded() = app.screen().let { it.contains("#device_list_toggle_scan \"Scan\"\n") && it.contains("0012000000000001") }

    @Test
    fun afterARestartTheUserIsStillSignedInAndADeviceRenamedOnThePhoneKeepsItsName() {
        app.startSignedIn(server)
        app.waitUntil(30_000) { searchEnded() }
        app.step("clicktext 0012000000000001")
        app.waitUntil(30_000) { app.screen().contains("#device_name_edit") }
        val name = app.find("device_name_edit") as EditText
        name.requestFocus()
        app.step("type device_name_edit Gate post")
        name.clearFocus()
        app.step("back")
        app.waitFor(500)

        app.restart()
        // the token comes back from the session cookie, and with it the link and the search
        app.waitUntil(30_000) { searchEnded() && app.screen().contains("\"Gate post\"") }
        assertTrue(app.screen(), app.top() is SmartexpActivity)
    }

    @Test
    fun aServerThatRefusesTheSessionLeadsBackToTheFirstScreen() {
        app.startSignedIn(server)
        app.waitUntil(30_000) { searchEnded() }
        // the server has ended the session: the cookie no longer gets a token, the token is refused
        server.fail("/api/v3/auth/get_auth_token", times = 5, status = 401)
        server.fail("/api/v2/user/me", times = 5, status = 401)
        // the user leaves the app and comes back to it
        val main = app.stack.peekLast()
        main.pause().stop()
        main.restart().resume()
        app.waitUntil(30_000) { app.top() is PreLoginActivity }
        assertTrue(app.screen(), app.screen().contains("#server"))
    }
}
