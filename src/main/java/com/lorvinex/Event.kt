package com.lorvinex

import java.io.Serializable

/**
 * Wraps a LiveData value that must be acted on once: getContentIfNotHandled hands the content out
 * the first time only. Serializable so a SavedStateHandle can keep it; the content is not saved,
 * so an event restored after process death gives null.
 */
class Event<out T>(@Transient private val content: T) : Serializable {
    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
