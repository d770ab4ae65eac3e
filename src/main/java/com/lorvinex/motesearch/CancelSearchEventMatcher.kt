package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events.CancelSearchEvent
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class CancelSearchEventMatcher(kc: KClass<CancelSearchEvent>) :
    EventMatcher<CancelSearchEvent>(kc) {
    override fun match(value: Event): Boolean {
        // Matches any CancelSearchEvent, subclasses included, whatever KClass the constructor
        // received.
        return value is CancelSearchEvent
    }
}
