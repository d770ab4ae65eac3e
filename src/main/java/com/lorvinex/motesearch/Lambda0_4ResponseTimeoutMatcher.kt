package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class Lambda0_4ResponseTimeoutMatcher(kc: KClass<Events.ResponseTimeoutEvent>):
    EventMatcher<Events.ResponseTimeoutEvent>(kc) {
    /**
     * Uses a type check, so subclasses of ResponseTimeoutEvent also fire this transition.
     */
    override fun match(value: Event): Boolean = value is Events.ResponseTimeoutEvent
}
