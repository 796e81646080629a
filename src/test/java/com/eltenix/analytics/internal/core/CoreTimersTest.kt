/*
 * Reads the refusals from ShadowLog under the EltenixAnalytics tag, matching each one by its "In
 * the <method> method" text. It then serves short alive and request intervals so the timers act
 * within a second or two. Event counts of each code are taken before and after each lifecycle
 * change to see what the timers added.
 */
package com.eltenix.analytics.internal.core

import android.app.Activity
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.utils.SessionService
import com.eltenix.analytics.stub.BackendReplacement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Calls before the start are refused; the alive and request timers follow the activity; a removed task ends the session. */
@RunWith(RobolectricTestRunner::class)
class CoreTimersTest {
    private val server = BackendReplacement()

    @After
    fun stop() = server.stop()

    @Test
    fun earlyCallsRefusedThenAliveAndRequestTimersFollowTheActivity() {
        val core = Core.instance
        core.analyticsProxy.customEvent("early", emptyMap())
        core.peopleProxy.setValue("setValue", "name", PeopleParameterString("Ann"))
        core.purchasesProxy.realCurrencyPayment("order-1", 1.0, "product", "USD")
        // Before initialize, getConfig returns null in addition to logging its refusal.
        assertNull(core.abTestProxy.getConfig())
        // Draining the queue first lets any refusal logged from it appear before the log is read.
        awaitIncoming()
        val refused = ShadowLog.getLogsForTag("EltenixAnalytics").map { it.msg }.filter { "not initialized" in it }
        for (method in listOf("customEvent", "setValue", "realCurrencyPayment", "getConfig"))
            assertTrue(method, refused.any { "In the $method method" in it })

        server.config = JSONObject().put("aliveInterval", 250).put("requestInterval", 700)
        API.TEST_CUSTOM_URL = server.start()
        core.initialize(RuntimeEnvironment.getApplication(), "app-key")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertNotNull(server.await("al").firstOrNull())
        // No sendBufferedEvents: the request timer sends it.
        core.analyticsProxy.customEvent("late", emptyMap())
        assertEquals(listOf("late"), server.await("ce").map { it.getString("name") })
        // No "rp" event arrives, so the early realCurrencyPayment was not kept for after the
        // start.
        assertTrue(server.eventsWithCode("rp").isEmpty())

        // In the background no Alive comes.
        activity.stop()
        awaitIncoming()
        // Two drains around a short sleep let any alive event already in flight at the stop arrive
        // before the count is taken.
        Thread.sleep(50)
        awaitIncoming()
        val alive = server.eventsWithCode("al").size
        val engagements = server.eventsWithCode("ue").size
        // 1500 ms spans six 250 ms alive intervals, so any alive event still firing in the
        // background would change the count.
        Thread.sleep(1500)
        awaitIncoming()
        assertEquals(alive, server.eventsWithCode("al").size)

        // Back in front, then the task is removed: the session's UserEngagement is still sent.
        activity.restart()
        // The sleep gives the session more than a second of foreground time before the task is
        // removed.
        Thread.sleep(1100)
        Robolectric.buildService(SessionService::class.java).create().get().onTaskRemoved(null)
        assertTrue(server.await("ue", engagements + 1).size == engagements + 1)
    }
}
