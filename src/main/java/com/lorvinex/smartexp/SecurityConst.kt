/*
 * Maps a numeric key-exchange status code to a display label: statusCodeStringRes returns an
 * Android string resource id for the UI, and statusCodeString returns a fixed English text, for
 * example for logs. Both cover the same codes 0x00 through 0x0C, and any other value, including
 * negative ones, falls to an unknown-status entry rather than throwing.
 */
package com.lorvinex.smartexp

import androidx.annotation.StringRes
import kotlin.jvm.JvmStatic

object SecurityConst {
    /**
     * JvmStatic lets Java callers use SecurityConst.statusCodeStringRes directly instead of going
     * through INSTANCE; statusCodeString has no such annotation.
     */
    @JvmStatic
    @StringRes
    fun statusCodeStringRes(statusCode: Int): Int {
        return when (statusCode) {
            0x00 -> R.string.KE_DISABLED
            0x01 -> R.string.KE_IDLE
            0x02 -> R.string.KE_CONNECTING
            0x03 -> R.string.KE_OTHER_IS_BUSY
            0x04 -> R.string.KE_WAITING_CERT
            0x05 -> R.string.KE_PRE_PROCESSING
            0x06 -> R.string.DISABLED_KE_PROCESSING
            0x07 -> R.string.KE_PROCESSING_DONE
            0x08 -> R.string.KE_WAITING_OTHER_OK
            0x09 -> R.string.KE_CONFIRMATION
            0x0A -> R.string.DISABLED_KE_STORING_KEY
            0x0B -> R.string.KE_FAILED
            0x0C -> R.string.KE_DONE
            else -> R.string.KE_UNKNOWN_STATUS
        }
    }

    fun statusCodeString(statusCode: Int): String {
        return when (statusCode) {
            0x00 -> "disabled"
            0x01 -> "idle"
            0x02 -> "connecting"
            0x03 -> "other busy"
            0x04 -> "waiting for certificate"
            0x05 -> "processing"
            0x06 -> "processing error"
            0x07 -> "other processing"
            0x08 -> "waiting for confirmation"
            0x09 -> "confirming"
            0x0A -> "storing error"
            0x0B -> "failed"
            0x0C -> "done"
            else -> "unknown status"
        }
    }
}
