/*
 * Declares what EventController does: every event passes through the provider once, a frozen
 * event's buffering waits for clearFreezedEvent, and report sending can be switched off and on.
 * EventController guards this state with @Volatile fields and a lock.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * Stands between the events service and the report service: it hands events to the A/B test
 * search, holds back a frozen event, and stops or resumes sending reports.
 */
internal interface IEventController {
    /**
     * The experiment the user joined; reports sent while it is set carry it.
     */
    var experimentMarker: ExperimentMarker?

    /**
     * Gets every event added, when set.
     */
    var eventProvider: ((EventObject) -> Unit)?

    /**
     * False between stopReportSending and startReportSending.
     */
    val isReportSendingEnable: Boolean

    /**
     * Keeps the event out of the buffer until clearFreezedEvent.
     */
    fun freezeEvent(event: EventObject)

    /**
     * Puts a frozen event back into the buffer.
     */
    fun clearFreezedEvent()

    /**
     * Undoes stopReportSending. EventController starts with sending enabled, so this matters only
     * after a stop.
     */
    fun startReportSending()

    /**
     * Hands the event to [eventProvider], then runs [store] to buffer it, unless the provider froze it:
     * a frozen event's [store] runs at clearFreezedEvent.
     */
    fun onEvent(event: EventObject, store: () -> Unit)

    /**
     * Nothing is sent until startReportSending.
     */
    fun stopReportSending()
}
