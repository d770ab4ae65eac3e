/*
 * The StandInPasskeys shadow answers the passkey prompt in place of the phone's provider.
 * toFirstScreen waits up to 30 s for the passkey button, which shows only after the server check.
 * The tests cover three cases: success through the workspace pick, a server error on the passkey
 * request, and a prompt the user cancels.
 */
package com.lorvinex.auth

import com.lorvinex.auth.ui.prelogin.PreLoginActivity
import com.lorvinex.launcher.AppLauncher
import com.lorvinex.launcher.StandInPasskeys
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** "Log in with a passkey" on the first screen, the phone's passkey provider answering (StandInPasskeys). */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class, StandInPasskeys::class])
class PasskeyJourneyTest {
    private val server = WebUiStandIn.shared()
    private val app = AppLauncher()

    /**
     * Stopping Koin lets each test start the app with a fresh context.
     */
    @After fun stopApp() = org.koin.core.context.stopKoin()

    private fun toFirstScreen(url: String = server) {
        app.start()
        app.step("type server $url")
        // Waits for the passkey button, not a fixed time, before any click.
        app.waitUntil(30_000) { "#loginPasskey" in app.screen() }
    }

    @Test
    fun passkeySignsDaveInThroughHisWorkspaceToTheMainScreen() {
        toFirstScreen()
        app.step("click loginPasskey")
        // A successful passkey login leads to the workspace list, so the test waits for the
        // workspace name to show.
        app.waitUntil(30_000) { "\"North Farm\"" in app.screen() }
        app.step("clicktext North Farm")
        app.waitFor(1000)
        assertTrue(app.screen(), app.top() is SmartexpActivity)
    }

    @Test
    fun aServerErrorOnThePasskeyRequestLeavesBothLoginButtonsUsable() = WebUiStandIn().use { own ->
        toFirstScreen(own.url)
        // The failure is set only after the first screen has loaded, so the server check itself
        // still succeeds.
        own.fail("/api/v3/auth/webauthn/authenticate", status = 404)
        app.step("click loginPasskey")
        app.waitFor(1500)
        val screen = app.screen()
        // Both buttons must be left enabled, with no "[disabled]" mark on the screen.
        assertTrue(screen, app.top() is PreLoginActivity && "#loginPasskey" in screen && "[disabled]" !in screen)
    }

    @Test
    fun cancelledPromptShowsTheFailureAndStaysOnTheFirstScreen() {
        toFirstScreen()
        // Given before the click, so the provider answers this prompt with a cancel.
        app.step("passkey cancel")
        app.step("click loginPasskey")
        app.waitFor(1500)
        val screen = app.screen()
        assertTrue(screen, "Toast \"User cancelled the selector\"" in screen && app.top() is PreLoginActivity)
    }
}
