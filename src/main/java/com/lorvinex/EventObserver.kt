/*
 * Observes LiveData of `Event` wrappers and hands each content to the callback only the first time
 * it is read.
 */
package com.lorvinex

import androidx.lifecycle.Observer

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(value: Event<T>) {
        value.getContentIfNotHandled()?.let { content -> onEventUnhandledContent(content) }
    }
}
