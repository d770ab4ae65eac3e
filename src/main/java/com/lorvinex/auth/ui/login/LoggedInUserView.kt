/*
 * Groups a logged-in user's server, username, password, token and account details into one
 * immutable value.
 */
package com.lorvinex.auth.ui.login

data class LoggedInUserView(
    val server: String,
    val username: String,
    val password: String,
    val token: String,
    val accountType: String,
    val accountName: String)
