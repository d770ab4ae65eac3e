package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events.StartSearchEvent
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class StartSearchEventMatcher(kc: KClass<StartSearchEvent>) :
    EventMatcher<StartSearchEvent>(kc) {
    override fun match(value: Event): Boolean {
        // Matches any StartSearchEvent, subclasses included, whatever KClass the constructor
        // received.
        return value is StartSearchEvent
    }
}
