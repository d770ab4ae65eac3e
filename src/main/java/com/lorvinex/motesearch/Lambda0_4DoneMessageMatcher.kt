package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class Lambda0_4DoneMessageMatcher(kc: KClass<Events.DoneMessageReceivedEvent>):
    EventMatcher<Events.DoneMessageReceivedEvent>(kc) {
    /**
     * Uses a type check, so subclasses of DoneMessageReceivedEvent also fire this transition.
     */
    override fun match(value: Event): Boolean = value is Events.DoneMessageReceivedEvent
}
