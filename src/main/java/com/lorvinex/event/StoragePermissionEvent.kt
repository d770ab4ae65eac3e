/*
 * Holds one read-only Boolean, granted, fixed when the event is built.
 */
package com.lorvinex.event

class StoragePermissionEvent(
    val granted: Boolean
)
