/*
 * Seeds the SQLite store with a project and its device identifiers before Core starts, then checks
 * that the start reuses them. The identifiers listener must hear the stored eltenixId exactly
 * once, no identification request may reach the server, and events must go out under the stored
 * device id.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.sqlite.DatabaseHelper
import com.eltenix.analytics.stub.BackendReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreKnownIdsTest {
    private val server = BackendReplacement()

    @After
    fun stop() = server.stop()

    @Test
    fun startWithValidStoredIdsDoesNotAskAgain() {
        val helper = DatabaseHelper(RuntimeEnvironment.getApplication())
        val project = Project(applicationKey = "app-key").also { Repository(helper, "projects", Project::init).insert(it) }
        Repository(helper, "deviceIdentifiers", DeviceIdentifiers::init)
            .insert(DeviceIdentifiers(projectId = project.idKey, deviceIdentifier = "device-1", eltenixId = 77L))
        // The rows are written and their helper closed before initialize, so they already exist
        // when Core reads its storage.
        helper.close()
        val heardIds = mutableListOf<Long>()
        Core.instance.analyticsObserver.addIdentifiersListener { heardIds.add(it) }
        API.TEST_CUSTOM_URL = server.start()
        Core.instance.initialize(RuntimeEnvironment.getApplication(), "app-key")
        awaitIncoming()
        assertEquals(listOf(77L), heardIds)
        assertFalse(BackendReplacement.IDENTIFICATION in server.requests)
        // server.await("ss") only waits for a first session event; the device id is then taken
        // from the first event received.
        assertEquals("device-1", server.await("ss").let { server.events.first().deviceId })
    }
}
