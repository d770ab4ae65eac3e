/*
 * Single-method callback that signals some work has finished.
 */
package com.lorvinex.smartexp.db

interface OnCompleteCallback {

    fun onComplete()
}
