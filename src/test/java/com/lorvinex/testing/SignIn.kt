package com.lorvinex.testing

import com.lorvinex.launcher.AppLauncher

/** Starts the app and signs in through its screens, as a user does, up to the main screen. */
fun AppLauncher.startSignedIn(server: WebUiStandIn, user: String = "alice", password: String = "alice-pass",
                              workspace: String = "North Farm") = startSignedIn(server.url, user, password, workspace)

fun AppLauncher.startSignedIn(server: String, user: String = "alice", password: String = "alice-pass",
                              workspace: String = "North Farm") {
    start()
    step("type server $server")
    waitUntil(30_000) { screen().contains("#loginPassword") }
    step("click loginPassword")
    step("type username $user")
    step("type password $password")
    step("click login")
    waitUntil(30_000) { screen().contains("\"$workspace\"") }
    step("clicktext $workspace")
    waitFor(1000)
}
