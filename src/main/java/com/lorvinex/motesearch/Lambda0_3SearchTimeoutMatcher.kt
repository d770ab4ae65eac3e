package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class Lambda0_3SearchTimeoutMatcher(kc: KClass<Events.SearchTimeoutEvent>):
    EventMatcher<Events.SearchTimeoutEvent>(kc) {
    /**
     * Uses a type check, so subclasses of SearchTimeoutEvent also fire this transition.
     */
    override fun match(value: Event): Boolean = value is Events.SearchTimeoutEvent
}
