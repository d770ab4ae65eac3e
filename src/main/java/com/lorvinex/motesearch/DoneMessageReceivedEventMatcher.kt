package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.Events.DoneMessageReceivedEvent
import kotlin.reflect.KClass
import ru.nsk.kstatemachine.Event
import ru.nsk.kstatemachine.EventMatcher

class DoneMessageReceivedEventMatcher(kc: KClass<DoneMessageReceivedEvent>) :
    EventMatcher<DoneMessageReceivedEvent>(kc) {
    override fun match(value: Event): Boolean {
        // Matches any DoneMessageReceivedEvent, subclasses included, whatever KClass the
        // constructor received.
        return value is DoneMessageReceivedEvent
    }
}
