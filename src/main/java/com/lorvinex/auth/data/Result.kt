/*
 * Wraps an outcome as either Success with non-null data or Error with an optional exception and an
 * optional string resource id, and callers tell the two apart with is-checks.
 */
package com.lorvinex.auth.data

import java.io.Serializable

/**
 * A generic class that holds either a successful value or an error.
 *
 * result.success -> success
 * result.error -> error message
 */

sealed class Result<out T : Any> : Serializable {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(
        val exception: Exception? = null,
        val errorStrRes: Int? = null
    )
        : Result<Nothing>() {

        /**
         * These secondary constructors let a caller pass just one cause, and the other field stays
         * null.
         */
        constructor(exception: Exception) : this(exception, null)
        constructor(error: Int) : this(null, error)

        fun hasException(): Boolean {
            return exception != null
        }
    }

    /**
     * The Error text shows both fields and prints null for whichever one is absent.
     */
    override fun toString(): String {
        return when (this) {
            is Success -> "Success[data=${data}]"
            is Error -> {
                val exception = this.exception
                val errorStrRes = this.errorStrRes

                "Error[exception=$exception, errorStrRes=$errorStrRes]"
            }
        }
    }
}
