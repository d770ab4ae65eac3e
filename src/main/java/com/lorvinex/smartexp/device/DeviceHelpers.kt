/*
 * Holds a software version string for each device type, all internal to this module, with several
 * types sharing the same value.
 */
package com.lorvinex.smartexp.device

internal const val DEVICE_SW_RESTORE_VERSION_BRIDGE_4G = "7.9.0"
internal const val DEVICE_SW_RESTORE_VERSION_SIREN = "7.2.0"
internal const val DEVICE_SW_RESTORE_VERSION_BRIDGE_IO_4G = "7.2.0"
internal const val DEVICE_SW_RESTORE_VERSION_BRIDGE_XRL = "7.8.0"
internal const val DEVICE_SW_RESTORE_VERSION_BRIDGE_IO_V2 = "7.2.0"
internal const val DEVICE_SW_RESTORE_VERSION_KEYPAD = "1.0.1"
internal const val DEVICE_SW_RESTORE_VERSION_BRIDGE = "7.8.0"
/**
 * This is the only entry with a nonzero third part.
 */
internal const val DEVICE_SW_RESTORE_VERSION_DETECTOR_XRL = "7.11.1"
