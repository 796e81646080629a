/*
 * Turns push-notification actions into push events tagged with the current session, stores each
 * one through the events service, then asks the analytics proxy to send buffered events. Both
 * services are read from the factory once, at construction. Each method adds its event before
 * requesting the send, so the new event is already buffered when the flush is asked for.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.push.PushOpened
import com.eltenix.analytics.internal.domain.events.push.PushReceived
import com.eltenix.analytics.internal.domain.events.push.PushToken
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService

internal class MessagingLogic(servicesFactory: IServicesFactory) : IMessaging {

    private val eventsService: IEventsService = servicesFactory.eventsService

    private val activityService: IActivityService = servicesFactory.activityService


    override fun pushOpened(timestamp: Long, pushId: Int, button: String) {
        // The session id is attached only while the activity service reports a valid session;
        // otherwise the event carries null.
        val event = PushOpened(ts = timestamp,
            sess = if (activityService.isValidSession) activityService.sessionId else null,
            pushId = pushId,
            button = button)

        eventsService.addEvent(event)
        // Called after addEvent so that the send request covers the event just added.
        Core.instance.analyticsProxy.sendBufferedEvents()
    }

    override fun pushReceive(timestamp: Long, pushId: Int) {
        val event = PushReceived(ts = timestamp,
            sess = if (activityService.isValidSession) activityService.sessionId else null,
            pushId = pushId)

        eventsService.addEvent(event)
        Core.instance.analyticsProxy.sendBufferedEvents()
    }

    override fun pushToken(token: String, isAllowed: Boolean) {
        // Unlike the other two events, the token event is built without a timestamp.
        val event = PushToken(sess = if (activityService.isValidSession) activityService.sessionId else null,
            token = token,
            isAllowed = isAllowed)

        eventsService.addEvent(event)
        Core.instance.analyticsProxy.sendBufferedEvents()
    }
}
