/*
 * Holds one read-only String, expiredToken, fixed when the event is built.
 */
package com.lorvinex.event

class SessionExpiredEvent(
    val expiredToken: String
)
