package com.lorvinex.smartexp.db

/**
 * List of entities callback
 */
interface LoadEntitiesCallback<T> {
    /**
     * All entities arrive in one call, and the list may be empty.
     */
    fun onEntitiesLoaded(entities: List<T>)
}
