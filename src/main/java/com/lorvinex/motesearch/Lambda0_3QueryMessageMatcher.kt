package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class Lambda0_3QueryMessageMatcher(kc: KClass<Events.QueryMessageReceivedEvent>):
    EventMatcher<Events.QueryMessageReceivedEvent>(kc) {
    /**
     * Uses a type check, so subclasses of QueryMessageReceivedEvent also fire this transition.
     */
    override fun match(value: Event): Boolean = value is Events.QueryMessageReceivedEvent
}
