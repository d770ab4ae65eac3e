/*
 * Logs a fixed debug message when the bridge address is set, without including the parcelable.
 */
package com.lorvinex.claiming

import android.os.Parcelable
import timber.log.Timber

internal object SetBridgeAddressLogger : (Parcelable) -> Unit {
    override fun invoke(it: Parcelable) {
        Timber.d("successfully set bridge address")
    }
}
