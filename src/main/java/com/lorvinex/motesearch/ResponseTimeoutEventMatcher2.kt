package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events.ResponseTimeoutEvent
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class ResponseTimeoutEventMatcher2(kc: KClass<ResponseTimeoutEvent>) :
    EventMatcher<ResponseTimeoutEvent>(kc) {
    override fun match(value: Event): Boolean {
        // Matches any ResponseTimeoutEvent, subclasses included, whatever KClass the constructor
        // received.
        return value is ResponseTimeoutEvent
    }
}
