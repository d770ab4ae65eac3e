package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class Lambda0_5StartSearchMatcher(kc: KClass<Events.StartSearchEvent>):
    EventMatcher<Events.StartSearchEvent>(kc) {
    /**
     * Uses a type check, so subclasses of StartSearchEvent also fire this transition.
     */
    override fun match(value: Event): Boolean = value is Events.StartSearchEvent
}
