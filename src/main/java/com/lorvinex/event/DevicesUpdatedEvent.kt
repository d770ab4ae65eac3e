/*
 * Holds one read-only Boolean, forceUpdate, set when the event is built.
 */
package com.lorvinex.event

class DevicesUpdatedEvent(
    val forceUpdate: Boolean
)
