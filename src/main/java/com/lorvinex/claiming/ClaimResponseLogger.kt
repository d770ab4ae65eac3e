/*
 * Logs a claim result at debug level through Timber, putting the parcelable's string form into the
 * message.
 */
package com.lorvinex.claiming

import android.os.Parcelable
import timber.log.Timber

internal object ClaimResponseLogger : (Parcelable) -> Unit {
    override fun invoke(paramResult: Parcelable) {
        Timber.d("claim message success with: $paramResult")
    }
}
