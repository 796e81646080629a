/*
 * Wires EventsService and ReportService over one Robolectric database and a BackendRepository
 * built by connect(). connect() must be called first in each test, because it creates the
 * HostResolver and the ReportService. Events are stored per user and sent as reports. A report
 * that fails to send is kept with its uuid, and later sent again with that uuid as requestId. The
 * tests cover requests per user, resending after the server was down, moving to a fallback host on
 * 451 and staying there, and sending on its own once eventsStackSize is reached.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.backend.repository.HostResolver
import com.eltenix.analytics.internal.backend.repository.JsonParser
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.datacompression.ZstdDataCompressor
import com.eltenix.analytics.internal.domain.EventModel
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.ReportModel
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.sqlite.DatabaseHelper
import com.eltenix.analytics.stub.BackendReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportServiceTest {
    private val server = BackendReplacement()
    /**
     * Started only in the fallback test; tearDown stops both servers.
     */
    private val fallback = BackendReplacement()
    private val helper = DatabaseHelper(RuntimeEnvironment.getApplication())
    private val users = Repository(helper, "users", User::init)
    private val events = Repository(helper, "events", EventModel::init)
    private val reports = Repository(helper, "reports", ReportModel::init)
    private val stateManager = StateManager("app-key", Repository(helper, "projects", Project::init), users)
    private val controller = EventController()
    private val eventsService = EventsService(stateManager, events, controller)
    private lateinit var resolver: HostResolver
    private lateinit var reportService: ReportService

    /**
     * Sets the lateinit fields; the lambda gives every user deviceId device-1 and its own userId,
     * which the requests then carry.
     */
    private fun connect(primary: String, fallbacks: List<String> = emptyList()) {
        resolver = HostResolver(primary, fallbacks)
        val backend = BackendRepository(
            Network(), ContentBuilder(ZstdDataCompressor()), JsonParser(), resolver, RuntimeEnvironment.getApplication()
        )
        reportService = ReportService(stateManager, users, events, reports, backend, controller) {
            Identifiers(deviceId = "device-1", userId = it.userId)
        }
    }

    /**
     * A minimal custom event that differs from others only by name.
     */
    private fun event(name: String) = CustomEvent(1, 1L, name, null, null)

    private fun names(backend: BackendReplacement) = backend.events.map { it.json.getString("name") }

    /**
     * Reports still stored in the database.
     */
    private fun storedReports() = reports.getAll(ReportModel.columnsTypes).filterIsInstance<ReportModel>()

    @After
    fun tearDown() {
        server.stop()
        fallback.stop()
    }

    @Test
    fun eventsOfTwoUsersArriveWithTheirIds() {
        connect(server.start())
        val alice = User(userId = "alice").also { users.insert(it) }
        val bob = User(userId = "bob").also { users.insert(it) }
        eventsService.addEvent(event("a1"), alice)
        eventsService.addEvent(event("b1"), bob)
        eventsService.addEvent(event("a2"), alice)

        // Three events from two users go out in two requests, one per user, all with device-1;
        // after success no report or event is left stored.
        reportService.sendBufferedEvents()

        assertEquals(
            listOf("alice:a1", "alice:a2", "bob:b1"),
            server.events.map { "${it.userId}:${it.json.getString("name")}" }.sorted()
        )
        assertEquals(setOf("device-1"), server.events.map { it.deviceId }.toSet())
        assertEquals(2, server.events.map { it.requestId }.toSet().size)
        assertTrue(storedReports().isEmpty())
        assertTrue(events.getAll(EventModel.columnsTypes).isEmpty())
    }

    @Test
    fun reportKeptWhileBackendDownAndResentWithItsUuid() {
        // Started only to get a URL and then stopped, so every send fails.
        val url = server.start()
        server.stop()
        connect(url)
        eventsService.addEvent(event("buffered"))
        reportService.sendBufferedEvents()
        // A failed flash send is also kept as a stored report, so two are kept.
        reportService.sendFlashEvent(event("flash"))
        val kept = storedReports().map { it.uuid }
        assertEquals(2, kept.size)

        // Restarted on the same URL; one sendBufferedEvents call resends both kept reports in
        // order, each with its stored uuid as requestId.
        server.start()
        reportService.sendBufferedEvents()

        assertEquals(listOf("buffered", "flash"), names(server))
        assertEquals(kept, server.events.map { it.requestId })
        assertTrue(storedReports().isEmpty())
    }

    @Test
    fun primaryAnswering451FallsBackAndStays() {
        // The primary answers 451, so the first send goes to the fallback; after failWith451 is
        // cleared the resolver still uses the fallback.
        server.failWith451 = true
        val fallbackUrl = fallback.start()
        connect(server.start(), listOf(fallbackUrl))
        eventsService.addEvent(event("first"))
        reportService.sendBufferedEvents()
        server.failWith451 = false
        eventsService.addEvent(event("second"))
        reportService.sendBufferedEvents()

        assertEquals(listOf("first", "second"), names(fallback))
        assertTrue(server.events.isEmpty())
        assertEquals(fallbackUrl, resolver.currentHost())
    }

    @Test
    fun fullStackSendsWithoutExplicitCall() {
        connect(server.start())
        // With eventsStackSize 3, the third addEvent runs the full-stack action, which sends all
        // three.
        stateManager.activeProject.configuration = ConfigEntry(eventsStackSize = 3)
        eventsService.setOnFullStackAction { reportService.sendBufferedEvents() }
        eventsService.addEvent(event("1"))
        eventsService.addEvent(event("2"))
        // Two events stay under the limit, so nothing is sent yet.
        assertTrue(server.events.isEmpty())

        eventsService.addEvent(event("3"))

        assertEquals(listOf("1", "2", "3"), names(server))
    }
}
