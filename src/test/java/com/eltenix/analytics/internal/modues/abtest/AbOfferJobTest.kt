/*
 * Runs the A/B offer flow against the remote config endpoints installed on BackendReplacement,
 * using four experiments that are each triggered by a custom event of its own name. The delays and
 * refusals set on the endpoints steer each offer: one is answered after the waiting window, one is
 * refused, one is joined, and one is still pending while the user changes. offersAnswered counts
 * the offer requests the server logged, and awaitSearchRestarted waits for the held-back
 * triggering event to arrive.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.AbTest
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.Remote
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.awaitIncoming
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.analytics.stub.BackendReplacement
import com.eltenix.analytics.stub.installRemoteConfig
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AbOfferJobTest {
    private val server = BackendReplacement()
    private val endpoints = server.installRemoteConfig()

    private fun offersAnswered() = server.requests.count { it == "/v2/remoteconfig/offer" }

    /** The triggering event is held back while the offer is awaited, and sent once the search restarts. */
    private fun awaitSearchRestarted(name: String) = waitUntil { server.eventsWithCode("ce").any { it.json.optString("name") == name } }

    /**
     * Each experiment has one parameter "a" whose groups A and B are both 10, so joining yields 10
     * whichever group is drawn.
     */
    private fun experiment(id: Int, name: String) =
        """{"experimentId":$id,"parameters":[{"key":"a","values":{"A":10,"B":10}}],"conditions":[${condition(name)}]}"""

    @Test
    fun lateRefusedJoinedAndResetOffers() {
        // abGroupWaiting is shared SdkConstraints state, so this value still holds for any test
        // run after this one in the same process.
        SdkConstraints.abGroupWaiting = 1.0
        endpoints.remoteConfig = JSONObject(
            """{"remoteVersion":1,"experimentsVersion":1,"remoteParameters":{"a":1},
            "abExperiments":[${experiment(7, "late")},${experiment(8, "refused")},${experiment(9, "join")},${experiment(10, "switch")}]}"""
        )
        API.TEST_CUSTOM_URL = server.start()
        val app = RuntimeEnvironment.getApplication()
        val listener = UpdatesListener()
        Core.instance.initialize(app, "offer-key", remoteConfigListener = listener)
        val analytics = Core.instance.analyticsProxy
        val abTest = Core.instance.abTestProxy
        assertEquals(mapOf("a" to Remote), listener.next())

        // The offer comes after the window: the experiment is processed, the config stays remote.
        endpoints.offerDelayMs = 2_500
        analytics.customEvent("late", mapOf())
        awaitSearchRestarted("late")
        // Waiting for the answer itself keeps the late reply from landing during the next step.
        waitUntil { offersAnswered() == 1 }
        // The late answer is ignored, so "a" keeps the value 1 from remoteParameters with source
        // Remote.
        assertEquals(ConfigValue(1, Remote), abTest.getConfig()!!.config["a"])

        // An empty offer refuses the experiment.
        endpoints.offerDelayMs = 0
        endpoints.refuseOffers = true
        analytics.customEvent("refused", mapOf())
        awaitSearchRestarted("refused")
        // Refusal is turned off again before the next offers, which must be joinable.
        endpoints.refuseOffers = false

        // Neither is offered again; the next experiment is joined.
        analytics.customEvent("late", mapOf())
        analytics.customEvent("refused", mapOf())
        analytics.customEvent("join", mapOf())
        assertEquals(mapOf("a" to AbTest), listener.next())
        // There are only three offer requests: the repeated "late" and "refused" events asked for
        // nothing, and each request names the single suitable experiment id.
        assertEquals(listOf("[7]", "[8]", "[9]"), endpoints.offerRequests.map { it.getJSONArray("suitableExperiments").toString() })
        // The value 10 comes from experiment 10's equal group values.
        assertEquals(ConfigValue(10, AbTest), abTest.getConfig()!!.config["a"])

        // resetConfig leaves the experiment: its key is remote again.
        abTest.resetConfig()
        awaitIncoming()
        // After resetConfig, "a" falls back to 1 from remoteParameters.
        assertEquals(ConfigValue(1, Remote), abTest.getConfig()!!.config["a"])

        // resetActiveConfigData drops the user's config and its files.
        awaitConfigFiles()
        // The active folder is found by its DTD_Active_ prefix, because the rest of its name
        // depends on the user.
        val folder = File(app.filesDir, "eltenix_remotes/offer-key").listFiles()!!.single { it.name.startsWith("DTD_Active_") }
        assertTrue(File(folder, "NewConfig").exists())
        abTest.resetActiveConfigData()
        awaitIncoming()
        assertFalse(File(folder, "NewConfig").exists())
        assertEquals(mapOf<String, ConfigValue>(), abTest.getConfig()!!.config)

        // A user change while an offer is pending turns report sending back on.
        endpoints.offerDelayMs = 2_000
        analytics.customEvent("switch", mapOf())
        // The fourth offer request, for "switch", is in flight when the user changes.
        waitUntil { endpoints.offerRequests.size == 4 }
        analytics.setUserId("u2")
        analytics.setUserId("")
        analytics.customEvent("after", mapOf())
        analytics.sendBufferedEvents()
        awaitSearchRestarted("after")
        // The server is stopped here because this class has no @After step.
        server.stop()
    }
}
