/*
 * Drives Core's analytics proxy against a BackendReplacement server and checks three things: the
 * install referrer is posted once under code rf, a currency accrual turns into one ca event, and
 * events issued while tracking is off never reach the server. The test referrer details and the
 * server config are set before server.start and Core.initialize, so they are in place when
 * start-up runs. A second test calls PlayServiceRepository directly to see that stopping the
 * referrer connection reaches the closed callback.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.await
import com.eltenix.analytics.internal.core.awaitIncoming
import com.eltenix.analytics.internal.platform.repository.PlayServiceRepository
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient
import com.eltenix.analytics.stub.BackendReplacement
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The install referrer sent once at start, the accrual timer's event, and nothing tracked while tracking is off.
 */
@RunWith(RobolectricTestRunner::class)
class ReferrerTrackingJobTest {
    private val server = BackendReplacement()

    @After
    fun stop() {
        server.stop()
        // Resets the static test referrer details, so later tests do not receive this referrer.
        InstallReferrerClient.setTestReferrerDetails(null)
    }

    @Test
    fun installReferrerOnceAccrualTimerAndNothingTrackedWhileOff() {
        InstallReferrerClient.setTestReferrerDetails(ReferrerDetails("utm_source=store", 1L, 2L, false))
        // The config must be in place before Core.initialize below, which talks to this server.
        server.config = JSONObject().put("currencyAccrualInterval", 300)
        API.TEST_CUSTOM_URL = server.start()
        Core.instance.initialize(RuntimeEnvironment.getApplication(), "app-key")
        // Reads the referrer field of the first rf request; the later proxy.referrer call must not
        // add a second rf event, as the count check at the end shows.
        assertEquals("utm_source=store", server.await("rf").firstOrNull()?.getString("referrer"))
        val proxy = Core.instance.analyticsProxy
        proxy.referrer(mapOf(DTDReferralProperty.Source to "ads"))
        awaitIncoming()
        proxy.currencyAccrual("gold", 5, "quest", DTDAccrualType.Earned)
        // Waits past the accrual interval, so that the 5 gold earned from quest is folded into one
        // ca event whose earned part is {"gold":{"quest":5}}.
        Thread.sleep(800)
        proxy.sendBufferedEvents()
        awaitIncoming()
        assertEquals("""{"gold":{"quest":5}}""", server.eventsWithCode("ca").single().json.getJSONObject("earned").toString())

        // Switching tracking off is itself sent as a ts event, and the custom event that follows
        // must be dropped.
        proxy.setTrackingAvailability(false)
        proxy.customEvent("hidden", emptyMap())
        proxy.tutorial(2)
        val tracking = LinkedBlockingQueue<Boolean>()
        // getTrackingAvailability answers through a callback, so the value is handed over a queue
        // and polled with a 10 second limit; a timeout gives null and fails the assert.
        proxy.getTrackingAvailability { tracking.put(it) }
        assertEquals(false, tracking.poll(10, TimeUnit.SECONDS))
        proxy.setTrackingAvailability(true)
        proxy.customEvent("shown", emptyMap())
        proxy.tutorial(2)
        proxy.sendBufferedEvents()
        awaitIncoming()

        // Only one rf event: the install referrer, even though proxy.referrer was also called.
        assertEquals(1, server.eventsWithCode("rf").size)
        // Both switches are sent, in order: off, then on.
        assertEquals(listOf(false, true), server.eventsWithCode("ts").map { it.json.getBoolean("isTrackingAllowed") })
        // Only shown reaches the server; hidden was issued while tracking was off.
        assertEquals(listOf("shown"), server.eventsWithCode("ce").map { it.json.getString("name") })
        // A step taken while off is not used up: it is reported once tracking is on again.
        assertEquals(listOf(2), server.eventsWithCode("tr").map { it.json.getInt("step") })
    }

    @Test
    fun stoppingTheReferrerConnectionTellsTheStopListener() {
        var closed = false
        // Built directly on a ReferrerClient with no connection started; the listener only records
        // whether referrerConnectionClosed was called, and the other two callbacks do nothing.
        PlayServiceRepository(ReferrerClient(RuntimeEnvironment.getApplication())).stopInstallReferrerConnection(
            object : IInstallReferrerStopConnectionListener {
                override fun referrerConnectionClosed() { closed = true }
                override fun referrerServiceNoDefinition() {}
                override fun referrerObjectNotExist() {}
            }
        )
        // Nothing is awaited, so the listener must be called before stopInstallReferrerConnection
        // returns.
        assertTrue(closed)
    }
}
