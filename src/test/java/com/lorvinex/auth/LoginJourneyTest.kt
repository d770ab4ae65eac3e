package com.lorvinex.auth

import com.lorvinex.auth.ui.prelogin.PreLoginActivity
import com.lorvinex.launcher.AppLauncher
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.WebUiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvinex.testing.FreshProcessRunner
import org.robolectric.annotation.Config

/** The start and sign-in, walked from the launcher as a new user would. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class LoginJourneyTest {
    private val server = WebUiStandIn.shared()
    private val app = AppLauncher()

    /**
     * Without this, the next test's start would find the previous Koin context still running.
     */
    @After fun stopApp() = org.koin.core.context.stopKoin()

    /**
     * Waits 1500 ms for the server check before choosing password login, because that button
     * appears only after the check.
     */
    private fun toLogin() {
        app.start()
        assertTrue(app.top() is PreLoginActivity)
        app.step("type server $server")
        app.waitFor(1500)
        app.step("click loginPassword")
    }

    @Test
    fun newUserSignsInPicksWorkspaceAndReachesTheMainScreen() {
        toLogin()
        app.step("type username alice")
        app.step("type password alice-pass")
        app.step("click login")
        // Login and the workspace list that follows are given 2000 ms before a workspace is
        // clicked.
        app.waitFor(2000)
        app.step("clicktext North Farm")
        app.waitFor(1000)
        assertTrue(app.screen(), app.top() is SmartexpActivity)
    }

    @Test
    fun serverCheckOffersTheLoginsOfAServerAndShowsABadAddress() {
        app.start()
        app.step("type server $server")
        app.waitFor(1500)
        val good = app.screen()
        assertTrue(good, good.contains("#loginPassword") && good.contains("#loginPasskey")) // the stand-in's dave has a passkey
        app.step("type server http://127.0.0.1:9")
        app.waitFor(1500)
        val bad = app.screen()
        // The password login must be gone, so the first result is not left standing beside the
        // error.
        assertTrue(bad, bad.contains("#serverError") && !bad.contains("#loginPassword"))
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStays() {
        toLogin()
        app.step("type username alice")
        app.step("type password wrong-pass")
        app.step("click login")
        app.waitFor(2000)
        val screen = app.screen()
        assertTrue(screen, screen.contains("Toast"))
        // The activity is checked by class name, so the test stays on LoginActivity after the
        // failed attempt.
        assertEquals("com.lorvinex.auth.ui.login.LoginActivity", app.top()!!.javaClass.name)
    }
}
