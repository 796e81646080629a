/*
 * Starts Core with tracking disabled through DTDAnalyticsConfiguration and checks that the server
 * sees exactly one event: a "ts" event carrying isTrackingAllowed false. The custom event is
 * dropped even after sendBufferedEvents, and no identification request is made.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.stub.BackendReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTrackingOffTest {
    private val server = BackendReplacement()

    @After
    fun stop() = server.stop()

    @Test
    fun startWithTrackingOffSendsOnlyTrackingStatus() {
        API.TEST_CUSTOM_URL = server.start()
        val configuration = DTDAnalyticsConfiguration().apply { trackingAvailability = DTDTrackingStatus.Disable }
        Core.instance.initialize(RuntimeEnvironment.getApplication(), "app-key", configuration)
        Core.instance.analyticsProxy.customEvent("dropped", emptyMap())
        Core.instance.analyticsProxy.sendBufferedEvents()
        awaitIncoming()
        // Comparing the whole list of codes fails on any extra event, not only on a missing "ts".
        assertEquals(listOf("ts"), server.events.map { it.code })
        assertFalse(server.events.single().json.getBoolean("isTrackingAllowed"))
        assertFalse(BackendReplacement.IDENTIFICATION in server.requests)
    }
}
