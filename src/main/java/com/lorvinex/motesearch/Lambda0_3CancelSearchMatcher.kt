package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class Lambda0_3CancelSearchMatcher(kc: KClass<Events.CancelSearchEvent>):
    EventMatcher<Events.CancelSearchEvent>(kc) {
    /**
     * Uses a type check, so subclasses of CancelSearchEvent also fire this transition.
     */
    override fun match(value: Event): Boolean = value is Events.CancelSearchEvent
}
