package com.lorvinex.auth.ui.profile

import com.lorvinex.auth.ui.workspace.WorkspacePickerActivity
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.rowClickable
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.startSignedIn
import com.lorvinex.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The profile screen: the signed-in user and workspace as the server has them, and a change of workspace. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class ProfileJourneyTest {
    private val server = WebUiStandIn()
    private val app = RecordingLauncher()

    /**
     * These keys are the ones AppPreferences reads: no server sync, a search on channel 15 only,
     * and one search round with a period of 1000.
     */
    @Before fun oneChannelSearch() = setPrefs("enable_server_sync" to false, "search_channel" to 15,
        "motesearch_period" to 1000, "motesearch_count" to 1)

    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        server.close()
    }

    @Test
    fun profileShowsTheUserAndWorkspaceAndAChangedWorkspaceIsShownAfterwards() {
        app.startSignedIn(server, workspace = "North Farm")
        // The toggle reading "Scan" followed by a line end is taken as the sign that the search
        // has ended.
        app.waitUntil(30_000) { app.screen().contains("#device_list_toggle_scan \"Scan\"\n") }
        app.step("menu menu_change_account")
        app.waitUntil(5_000) { app.screen().contains("#tvCurrentWorkspace \"North Farm\"") }
        assertTrue(app.screen(), app.screen().contains("#tvName \"Alice Admin\"")
                && app.screen().contains("#tvEmail \"alice@example.test\""))

        app.step("click btnChangeWorkspace")
        // The picker must list the other workspace as a clickable row before it is clicked.
        app.waitUntil(5_000) { app.top() is WorkspacePickerActivity && app.rowClickable("Harbour Site") }
        app.step("clicktext Harbour Site")
        app.waitUntil(5_000) { app.top() is SmartexpActivity }
        // Gives the main screen time to settle after the change before the profile is opened
        // again.
        app.waitFor(1000)
        app.step("menu menu_change_account")
        // The profile must now show the workspace picked above.
        app.waitUntil(5_000) { app.screen().contains("#tvCurrentWorkspace \"Harbour Site\"") }
    }
}
