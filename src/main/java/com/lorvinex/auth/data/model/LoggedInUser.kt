package com.lorvinex.auth.data.model

import java.io.Serializable

/**
 * Captures user information for logged in users.
 */
class LoggedInUser(
    private val firstName: String?,
    private val lastName: String?,
    val phone: List<String>?,
    val email: List<String>?,
    val lastLogin: Long?,
    val token: String,
) : Serializable
