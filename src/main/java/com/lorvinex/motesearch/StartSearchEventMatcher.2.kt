package com.lorvinex.motesearch

import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class StartSearchEventMatcher(kc: KClass<MoteSearchViewModel.Events.StartSearchEvent>) :
    EventMatcher<MoteSearchViewModel.Events.StartSearchEvent>(kc) {
    /**
     * Matches on type alone, so every StartSearchEvent instance triggers the transition whatever
     * its contents.
     */
    override fun match(value: Event): Boolean {
        return value is MoteSearchViewModel.Events.StartSearchEvent
    }
}
