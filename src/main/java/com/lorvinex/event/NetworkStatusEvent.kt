/*
 * Holds one read-only Boolean, connected, fixed when the event is built.
 */
package com.lorvinex.event

class NetworkStatusEvent(
    val connected: Boolean
)
