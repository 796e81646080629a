/*
 * Builds a ServicesFactory by hand over a real DatabaseHelper and a BackendRepository whose
 * HostResolver points at a BackendReplacement, then tests the user and project services. A 403 on
 * identification switches identifier requests off, and a 200 stores the eltenixId, which
 * invalidation then marks for reset. Switching userCounting from true to false marks other users'
 * data for removal. The install referrer is not handed on once isRefererSent is set. The server
 * starts while the fields are initialized, and the After method stops it and closes the database.
 */
package com.eltenix.analytics.internal.services

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.backend.repository.HostResolver
import com.eltenix.analytics.internal.backend.repository.JsonParser
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.core.awaitIncoming
import com.eltenix.analytics.internal.datacompression.ZstdDataCompressor
import com.eltenix.analytics.internal.domain.TutorialMark
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.internal.platform.repository.RepositoryDI
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.sqlite.DatabaseHelper
import com.eltenix.analytics.stub.BackendReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackendIdsAndUsersTest {
    private val server = BackendReplacement()
    private val app = RuntimeEnvironment.getApplication()
    private val helper = DatabaseHelper(app)
    /**
     * server.start() runs inside the constructor arguments, so the host is fixed when the test
     * object is built, with no fallback hosts.
     */
    private val services = ServicesFactory(
        app, "app-key", RepositoryDI(app), helper,
        BackendRepository(Network(), ContentBuilder(ZstdDataCompressor()), JsonParser(), HostResolver(server.start(), emptyList()), app),
        EventController()
    )

    @After
    fun stop() {
        server.stop()
        helper.close()
    }

    @Test
    fun refusedIdentificationStopsRequestsAndInvalidIdsAreNotSent() {
        val users = services.userService
        val config = services.analyticsConfigService
        // A 403 must switch off further identifier requests and leave no ids stored.
        server.route(BackendReplacement.IDENTIFICATION) { _, _ -> 403 to "{}" }
        config.receiveUserBackendIds()
        assertFalse(users.isIdentifierRequestsEnable)
        assertFalse(users.hasElteNixIds())

        // eltenixId 5 becomes the project's identifier and needs no reset yet.
        server.route(BackendReplacement.IDENTIFICATION) { _, _ -> 200 to """{"eltenixId": 5, "timestamp": 9}""" }
        config.receiveUserBackendIds()
        assertEquals(5L, services.projectService.getIdentifiers().eltenixId)
        assertFalse(users.needResetElteNixIds())
        // Invalidation keeps the ids marked as present but flags them for reset and clears
        // eltenixId from the identifiers.
        config.invalidateUserBackendIds()
        assertTrue(users.hasElteNixIds() && users.needResetElteNixIds())
        assertNull(services.projectService.getIdentifiers().eltenixId)
    }

    @Test
    fun switchingToDeviceCountingDropsTheOtherUsers() {
        val users = services.userService
        val project = services.projectService
        val dropped = mutableListOf<Long>()
        // Collects the idKey values that the service reports as deleted.
        users.setUsersIdsForDelete { dropped.addAll(it) }
        // Gives the default user a tutorial mark, which must be gone after removal.
        users.markTutorialStep(1)
        val defaultUser = users.allUsers.single()
        users.activateUser("a")
        // Turning userCounting on does not ask for removal; only the switch to false does.
        project.applyConfig(services.stateManager.activeProject.configuration.copy(userCounting = true))
        assertFalse(project.checkIfNeedRemoveUsersData())
        project.applyConfig(services.stateManager.activeProject.configuration.copy(userCounting = false))
        assertTrue(project.checkIfNeedRemoveUsersData())

        // The default user, inactive since a was activated, is reported once by its idKey and its
        // tutorial marks are removed, leaving only a.
        users.removeInactiveUsersData(users.inactiveUsers)
        assertEquals(listOf(defaultUser.idKey), dropped)
        assertEquals(listOf("a"), users.allUsers.map { it.userId })
        assertTrue(services.tutorialRepository.getAll(TutorialMark.columnsTypes).isEmpty())
    }

    @Test
    fun theInstallReferrerIsNotHandedOnOnceAReferrerIsSent() {
        val project = services.projectService
        val heard = mutableListOf<String>()
        InstallReferrerClient.setTestReferrerDetails(ReferrerDetails("utm_source=store", 1L, 2L, false))
        try {
            // The referrer is requested on the incoming queue and awaited twice, so that work
            // queued by the first round also runs.
            QueueManager.runIncoming { project.getReferrerData { heard.add(it) } }
            awaitIncoming()
            awaitIncoming()
            // The host's referrer is sent while the install referrer is on its way.
            QueueManager.runIncoming {
                project.getReferrerData { heard.add(it) }
                // The flag is set in the same queued block right after the request, so it is
                // already true when the install referrer answer comes, and this callback must not
                // fire.
                project.isRefererSent = true
            }
            awaitIncoming()
            awaitIncoming()
        } finally {
            // Cleared in finally, so a failed step does not leave referrer details for other
            // tests.
            InstallReferrerClient.setTestReferrerDetails(null)
        }
        // Only the first request hands on the referrer.
        assertEquals(listOf("utm_source=store"), heard)
    }
}
