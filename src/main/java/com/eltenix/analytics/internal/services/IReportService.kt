/*
 * Contract for turning buffered events into reports, sending single events immediately, removing
 * stored reports wholly or per user, and hearing each send.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable

/**
 * Packs buffered events into reports and sends them.
 */
internal interface IReportService {
    fun sendBufferedEvents()

    /**
     * Sends the event at once, outside the buffer.
     */
    fun sendFlashEvent(event: IEncodable)

    fun removeAllReports()

    fun removeInactiveUsers(users: List<User>)

    /**
     * The action runs after a report is sent.
     */
    fun setOnReportSendAction(action: () -> Unit)
}
