package com.lorvinex.event

/**
 * Posted when a new session token has been stored; carries the token without the "Bearer " prefix.
 */
class SessionTokenAcquired(
    val token: String
)
