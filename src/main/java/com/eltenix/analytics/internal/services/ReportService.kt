/*
 * Turns buffered events into report rows and delivers them to the backend. sendBufferedEvents runs
 * only while the event controller allows report sending. It first folds every stored event into
 * one report per user and deletes those events. It then walks the stored reports and sends each
 * with its own user's identifiers, halting at the first non-success. A flash event skips the event
 * table and becomes a report right away. The action set through setOnReportSendAction runs once
 * per pass that delivered anything.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.AnalyticsReport
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.domain.EventModel
import com.eltenix.analytics.internal.domain.ReportModel
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.byId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Packs each user's buffered events into a reports row and sends the stored reports; a report is
 * deleted once sent and kept for the next send otherwise. [identifiers] gives the ids of a report's user.
 */
internal class ReportService(
    private val stateManager: IStateManager,
    private val userRepository: IRepository,
    private val eventRepository: IRepository,
    private val reportRepository: IRepository,
    private val backendRepository: IBackendRepository,
    private val eventController: IEventController,
    private val identifiers: (User) -> Identifiers
) : IReportService {
    /**
     * Invoked only by sendReports and only after a pass in which at least one report succeeded;
     * flash sends never call it. Null means nothing runs.
     */
    private var onReportSend: (() -> Unit)? = null

    /**
     * Packing comes before sending so that events buffered until now go out in this same pass.
     * When sending is disabled, nothing is packed and the events stay in their table.
     */
    override fun sendBufferedEvents() {
        if (!eventController.isReportSendingEnable) return
        packEvents()
        sendReports()
    }

    /**
     * Stored as a report of its own, so it is resent later when it cannot go now.
     */
    override fun sendFlashEvent(event: IEncodable) {
        val user = stateManager.activeUser
        // newReport inserts the row before any send is tried, wrapping the single event in an
        // array so it has the same shape as a packed report.
        val report = newReport(user.idKey, JSONArray().put(JSONObject(event.getJson())))
        // The buffer is not sent here, so the report-send action (which restarts the request timer) does not run.
        if (eventController.isReportSendingEnable) send(report, user)
    }

    /**
     * Removes every stored report of every user, including reports not yet sent.
     */
    override fun removeAllReports() = reportRepository.deleteAll()

    /**
     * Matches on users._id (idKey), so these users' pending reports are dropped unsent.
     */
    override fun removeInactiveUsers(users: List<User>) = reportRepository.deleteByUserIds(users.map { it.idKey })

    override fun setOnReportSendAction(action: () -> Unit) {
        onReportSend = action
    }

    private fun packEvents() {
        // Each group becomes one report whose array keeps the order getAll returned within that
        // user. For example, events for users 1, 2, 1 give two reports: user 1 with two events and
        // user 2 with one.
        eventRepository.getAll(EventModel.columnsTypes).filterIsInstance<EventModel>().groupBy { it.userId }
            .forEach { (userId, events) ->
                newReport(userId, JSONArray().apply { events.forEach { put(JSONObject(it.eventJson)) } })
                // The events are deleted only after their report row is inserted, so they leave
                // the event table only once a report holds them.
                events.forEach { eventRepository.delete(byId(it.idKey)) }
            }
    }

    /**
     * Stops at the first failure: the rest stay stored for the next send.
     */
    private fun sendReports() {
        // Decides whether onReportSend runs at the end of the pass.
        var sent = false
        for (report in reportRepository.getAll(ReportModel.columnsTypes).filterIsInstance<ReportModel>()) {
            // Looks up the report's own user by users._id rather than the active user. Without
            // that user's row the report cannot get identifiers, so the report is deleted.
            val user = userRepository.getAll(User.columnsTypes, byId(report.userId)).firstOrNull() as? User
            if (user == null) {
                Logger.warning("Report [${report.uuid}] dropped: its user no longer exists")
                reportRepository.delete(byId(report.idKey))
                continue
            }
            // The first failure ends the pass. Reports that already succeeded are deleted; this
            // report and all later ones stay stored.
            if (send(report, user) != AnalyticsReport.Success) break
            sent = true
        }
        // For example, if A succeeds and B fails, the action runs once. If A fails first, it does
        // not run.
        if (sent) onReportSend?.invoke()
    }

    private fun send(report: ReportModel, user: User): AnalyticsReport {
        // The body is {"events": [...]}, with "marker" added when the event controller has an
        // experiment marker. The marker is read at send time, not when the events were packed.
        val body = JSONObject().put("events", JSONArray(report.packagesJson))
        eventController.experimentMarker?.let { body.put("marker", it.toJson()) }
        // Uses the active project's key but the identifiers of the report's user, which may not be
        // the active one. The report uuid goes with every attempt.
        val result = backendRepository.sendAnalytics(
            stateManager.activeProject.applicationKey, BackendMessage(body.toString(), identifiers(user)), report.uuid
        )
        // Only Success deletes the row; any other result leaves it for the next pass.
        if (result == AnalyticsReport.Success) reportRepository.delete(byId(report.idKey))
        return result
    }

    /**
     * The uuid is generated once and stored with the row, so every retry of this report carries
     * the same uuid.
     */
    private fun newReport(userId: Long, events: JSONArray): ReportModel =
        ReportModel(userId = userId, packagesJson = events.toString(), uuid = UUID.randomUUID().toString())
            .also { reportRepository.insert(it) }
}
