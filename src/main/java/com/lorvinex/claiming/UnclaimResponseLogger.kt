/*
 * Logs an unclaim result at debug level, putting the parcelable's string form into the message.
 */
package com.lorvinex.claiming

import android.os.Parcelable
import timber.log.Timber

internal object UnclaimResponseLogger : (Parcelable) -> Unit {
    override fun invoke(result: Parcelable) {
        Timber.d("unclaim response: $result")
    }
}
