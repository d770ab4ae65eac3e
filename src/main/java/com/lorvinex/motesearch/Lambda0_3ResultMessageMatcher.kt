package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class Lambda0_3ResultMessageMatcher(kc: KClass<Events.ResultMessageReceivedEvent>):
    EventMatcher<Events.ResultMessageReceivedEvent>(kc) {
    /**
     * Uses a type check, so subclasses of ResultMessageReceivedEvent also fire this transition.
     */
    override fun match(value: Event): Boolean = value is Events.ResultMessageReceivedEvent
}
