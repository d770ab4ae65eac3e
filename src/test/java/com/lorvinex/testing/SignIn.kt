package com.lorvinex.testing

import com.lorvinex.launcher.AppLauncher

/** Starts the app and signs in through its screens, as a user does, up to the main screen. */
fun AppLauncher.startSignedIn(server: WebUiStandIn, user: String = "alice", password: String = "alice-pass",
                              workspace: String = "North Farm") = startSignedIn(server.url, user, password, workspace)

fun AppLauncher.startSignedIn(server: String, user: String = "alice", password: String = "alice-pass",
                              workspace: String = "North Farm") {
    start()
    step("type server $server")
    waitFor(1500)
    step("click loginPassword")
    step("type username $user")
    step("type password $password")
    step("click login")
    waitFor(2000)
    step("clicktext $workspace")
    waitFor(1000)
}
