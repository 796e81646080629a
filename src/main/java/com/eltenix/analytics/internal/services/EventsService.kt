/*
 * Turns encodable events into EventObjects and lets the event controller run the insert, which
 * stores the code, the JSON and the user's row id. After every call that passes the tracking
 * check, the table's row count is compared with the configured stack size, and the full-stack
 * action fires when that size is reached.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.EventModel
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

/**
 * Buffers events per user in the events table, each first handed to the event controller.
 */
internal class EventsService(
    private val stateManager: IStateManager,
    private val eventRepository: IRepository,
    private val eventController: IEventController
) : IEventsService {
    private var onFullStack: (() -> Unit)? = null

    override fun addEvent(event: IEncodable) = addEvent(event, stateManager.activeUser)

    override fun addEvent(event: IEncodable, user: User) {
        // Nothing is tracked while tracking is off.
        if (!stateManager.activeProject.trackingAvailable) return
        val eventObject = EventObject(event.code, event.getJson())
        eventController.onEvent(eventObject) {
            eventRepository.insert(EventModel(userId = user.idKey, code = eventObject.code, eventJson = eventObject.json))
        }
        val stackSize = stateManager.activeProject.configuration.eventsStackSize
        // count() has no user filter; with a stack size of 100 and 100 rows stored, the action
        // fires, and it fires again on each later add until rows are removed.
        if (eventRepository.count() >= stackSize) onFullStack?.invoke()
    }

    override fun removeAllEvents() = eventRepository.deleteAll()

    override fun removeInactiveUsers(users: List<User>) = eventRepository.deleteByUserIds(users.map { it.idKey })

    override fun setOnFullStackAction(action: () -> Unit) {
        onFullStack = action
    }
}
