package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events.QueryMessageReceivedEvent
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class QueryMessageReceivedEventMatcher(kc: KClass<QueryMessageReceivedEvent>) :
    EventMatcher<QueryMessageReceivedEvent>(kc) {
    override fun match(value: Event): Boolean {
        // Matches any QueryMessageReceivedEvent, subclasses included, whatever KClass the
        // constructor received.
        return value is QueryMessageReceivedEvent
    }
}
