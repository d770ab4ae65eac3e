package com.lorvinex.smartexp.db

/**
 * An entity callback
 */
interface EntityCallback<T> {
    /**
     * The entity is nullable, so implementers must handle a null result.
     */
    fun onSuccess(entity: T?)
    fun onFail()
}
