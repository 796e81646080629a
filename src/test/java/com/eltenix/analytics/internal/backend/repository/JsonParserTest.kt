/*
 * Exercises BackendRepository end to end against a local BackendReplacement server started per
 * test. The tests cover parsing of identification and config replies, the do-not-retry status,
 * routing through the test proxy URL, malformed JSON, and host failover in HostResolver. Each test
 * builds the repository through backend(), and tearDown stops the server.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.datacompression.ZstdDataCompressor
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.stub.BackendReplacement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android classes and the application Context the repository needs.
 */
@RunWith(RobolectricTestRunner::class)
class JsonParserTest {
    private val server = BackendReplacement()
    /**
     * The other tests reuse its identifiers through message.id, so every request carries device-9
     * and u1.
     */
    private val message = BackendMessage("{}", Identifiers(deviceId = "device-9", userId = "u1"))

    /**
     * The default resolver points at the started server with no fallback hosts.
     */
    private fun backend(resolver: HostResolver = HostResolver(server.start(), emptyList())) = BackendRepository(
        Network(), ContentBuilder(ZstdDataCompressor()), JsonParser(), resolver, RuntimeEnvironment.getApplication()
    )

    @After
    fun tearDown() = server.stop()

    @Test
    fun identificationAndConfigComeBackParsed() {
        // The nested object in the user data is expected back as nested Kotlin maps.
        server.userData = JSONObject().put("tier", JSONObject().put("level", 3))
        server.config = JSONObject().put("eventsStackSize", 5)
        val backend = backend()

        val data = backend.requestBackendUserData("app", message) as SummaryBackendData

        assertEquals(server.eltenixIdOf("device-9"), data.userIdentifications.eltenixId)
        assertEquals(mapOf("tier" to mapOf("level" to 3)), data.userData.data)
        assertEquals(5, (backend.requestConfig("app", message) as ConfigEntry).eventsStackSize)
    }

    @Test
    fun refusedIdentificationIsNotRetried() {
        // The identification route answers with Network.DO_NOT_RETRY_IDENTIFICATION_STATUS, which
        // the repository must map to the DoNotRetryBackendUserData singleton.
        server.route(BackendReplacement.IDENTIFICATION) { _, _ -> Network.DO_NOT_RETRY_IDENTIFICATION_STATUS to "{}" }

        assertSame(DoNotRetryBackendUserData, backend().requestBackendUserData("app", message))
    }

    @Test
    fun proxyUrlCarriesTheRequests() {
        API.TEST_PROXY_URL = server.start()
        try {
            // A host under .invalid never resolves, so a successful send can only have gone
            // through the proxy URL.
            val backend = backend(HostResolver("http://eltenix.invalid", emptyList()))
            assertEquals(AnalyticsReport.Success, backend.sendAnalytics("app", BackendMessage("""{"events":[{"code":"ce"}]}""", message.id), "r1"))
            assertEquals("u1", server.eventsWithCode("ce").single().userId)
        } finally {
            // Reset in finally, since the proxy URL is shared and would otherwise redirect every
            // later test.
            API.TEST_PROXY_URL = ""
        }
    }

    @Test
    fun brokenJsonGivesTheErrObjects() {
        // assertSame checks that the parser returns the error singletons themselves, not equal
        // copies.
        assertSame(BackendUserDataError, JsonParser().parseBackendUserData("{eltenixId:"))
        assertSame(ConfigErr, JsonParser().parseConfig("not json"))
    }

    /** A dropped connection moves to the fallback; once every host fails the report fails and exhaustion is marked once. */
    @Test
    fun droppedConnectionsSwitchHostsUntilExhausted() {
        val fallback = BackendReplacement()
        try {
            server.dropConnections = true
            val primaryUrl = server.start()
            val fallbackUrl = fallback.start()
            val resolver = HostResolver(primaryUrl, listOf(fallbackUrl))
            val backend = backend(resolver)
            val report = BackendMessage("""{"events":[{"code":"ce"}]}""", message.id)
            assertEquals(AnalyticsReport.Success, backend.sendAnalytics("app", report, "r1"))
            assertEquals(1, fallback.eventsWithCode("ce").size)
            // The resolver has already moved to the fallback, so switching away from the primary
            // again reports AlreadySwitched with the fallback URL.
            assertEquals(HostSwitchResult.AlreadySwitched(fallbackUrl), resolver.switchToNextHost(primaryUrl))

            fallback.dropConnections = true
            // With every host dropping connections, the send returns Error.
            assertEquals(AnalyticsReport.Error, backend.sendAnalytics("app", report, "r2"))
            assertSame(HostSwitchResult.Exhausted, resolver.switchToNextHost(fallbackUrl))
            // Right after the failure this returns false; the assertion after the next successful
            // send expects true.
            assertFalse(resolver.markExhaustionIfNeeded())
            fallback.dropConnections = false
            assertEquals(AnalyticsReport.Success, backend.sendAnalytics("app", report, "r3"))
            assertTrue(resolver.markExhaustionIfNeeded())
            // The fallback is expected to record only r1 and r3, since it dropped r2's connection.
            assertEquals(listOf("r1", "r3"), fallback.events.map { it.requestId })
        } finally {
            fallback.stop()
        }
    }
}
