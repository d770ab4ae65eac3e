package com.lorvinex.smartexp

/**
 * These are compile-time consts inlined at each use site, so callers must be recompiled when a
 * value changes.
 */
object CommonConst {
    const val AMID_ENCRYPTED = 0x84      // Encrypted data payloads
}
