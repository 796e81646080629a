/*
 * Contract for adding events for the active or a given user, clearing the buffer wholly or per
 * user, and registering an action for when it fills.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable

/**
 * The buffer of events not yet packed into a report.
 */
internal interface IEventsService {
    /**
     * Buffers the event for the active user.
     */
    fun addEvent(event: IEncodable)

    fun addEvent(event: IEncodable, user: User)

    fun removeAllEvents()

    fun removeInactiveUsers(users: List<User>)

    /**
     * The action runs when the buffer holds as many events as the config's stack size.
     */
    fun setOnFullStackAction(action: () -> Unit)
}
