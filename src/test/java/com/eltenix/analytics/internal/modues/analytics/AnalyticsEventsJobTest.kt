/*
 * Sends one of each analytics event through the proxy after the start, drains the queue, and then
 * checks each received event by its code. Besides plain values, it checks what the proxy derives
 * from earlier calls. Currency accruals are grouped by currency and source and tagged with the
 * level, and level-ups carry spent, earned and bought amounts. Repeated balance, tutorial and
 * referrer calls arrive once, and the progression event merges its start and finish parameters.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.await
import com.eltenix.analytics.internal.core.awaitIncoming
import com.eltenix.analytics.stub.BackendReplacement
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every event of the analytics proxy, and the manual referrer sent once, in one walk through the proxy.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsEventsJobTest {
    private val server = BackendReplacement()

    @After
    fun stop() = server.stop()

    /**
     * Returns the JSON bodies of the received events with that code, in arrival order.
     */
    private fun events(code: String) = server.eventsWithCode(code).map { it.json }

    /**
     * Comparing a nested object's serialized string checks its keys, values and key order at once.
     */
    private fun JSONObject.map(key: String) = getJSONObject(key).toString()

    @Test
    fun eachEventReachesTheBackendWithItsValues() {
        API.TEST_CUSTOM_URL = server.start()
        Core.instance.initialize(RuntimeEnvironment.getApplication(), "app-key")
        // Waiting for the session event first makes sure the start has finished before the proxy
        // is used.
        assertNotNull(server.await("ss").firstOrNull())
        val proxy = Core.instance.analyticsProxy

        // An empty name is not sent: only the "quest" custom event is expected below.
        proxy.customEvent("", mapOf("a" to 1))
        proxy.customEvent("quest", mapOf("a" to 1, "b" to "x"))
        proxy.setCurrentLevel(3)
        val level = LinkedBlockingQueue<Int>()
        proxy.getCurrentLevel { level.put(it) }
        // getCurrentLevel answers through a callback, so a blocking queue carries the value back
        // to the test thread.
        assertEquals(3, level.poll(10, TimeUnit.SECONDS))
        proxy.currencyAccrual("gold", 10, "quest", DTDAccrualType.Earned)
        proxy.currencyAccrual("gems", 2, "shop", DTDAccrualType.Bought)
        proxy.virtualCurrencyPayment("sword", "weapon", 5, mapOf("gold" to 4))
        proxy.levelUp(4, mapOf("gold" to 6L))
        proxy.currencyAccrual("gold", 3, "quest", DTDAccrualType.Earned)
        proxy.levelUp(6, mapOf("gold" to 9L))
        // Equal repeated balances, like the two equal tutorial steps below, are expected to arrive
        // only once.
        repeat(2) { proxy.currentBalance(mapOf("gold" to 9L)) }
        proxy.adImpression("network", 0.5, "placement", "unit")
        repeat(2) { proxy.tutorial(1) }
        // Step -3 is absent from the received steps, which hold only 1.
        proxy.tutorial(-3)
        proxy.socialNetworkConnect("social")
        proxy.socialNetworkPost("social", "win")
        proxy.startProgressionEvent("dungeon", DTDStartProgressionEventParameters("map", 2))
        awaitIncoming()
        // The short sleep puts time between the progression's start and finish; the resulting
        // duration field is checked as 1.
        Thread.sleep(50)
        proxy.finishProgressionEvent("dungeon", DTDFinishProgressionEventParameters(true, 0, mapOf("gold" to 1L), mapOf("gems" to 2L)))
        // The referrer is sent twice with equal values but must arrive only once.
        repeat(2) { proxy.referrer(mapOf(DTDReferralProperty.Source to "ads", DTDReferralProperty.Campaign to "spring")) }
        proxy.sendBufferedEvents()
        awaitIncoming()

        val ce = events("ce").single()
        assertEquals("quest", ce.getString("name"))
        assertEquals("""{"a":1,"b":"x"}""", ce.map("parameters"))

        val vp = events("vp").single()
        assertEquals(listOf("sword", "weapon", 5, """{"gold":4}"""),
            listOf(vp.getString("purchaseId"), vp.getString("purchaseType"), vp.getInt("price"), vp.map("spent")))
        // There are two accrual events: the first, at level 3, groups gold from quest and gems
        // from shop, and the second holds the later 3 gold.
        val (ca, ca2) = events("ca")
        assertEquals(3, ca.getInt("level"))
        assertEquals("""{"gold":{"quest":10}}""", ca.map("earned"))
        assertEquals("""{"gems":{"shop":2}}""", ca.map("bought"))
        assertEquals("""{"gold":{"quest":3}}""", ca2.map("earned"))
        val (lu, lu2) = events("lu")
        assertEquals(4, lu.getInt("level"))
        assertEquals("""{"gold":6}""", lu.map("balances"))
        // The first level-up carries the 4 gold spent on the sword, the 10 gold earned and the 2
        // gems bought before it.
        assertEquals(listOf("""{"gold":4}""", """{"gold":10}""", """{"gems":2}"""),
            listOf(lu.map("spent"), lu.map("earned"), lu.map("bought")))
        assertEquals(6, lu2.getInt("level"))
        assertFalse(lu2.has("spent") || lu2.has("earned") || lu2.has("bought"))

        assertEquals("""{"gold":9}""", events("cb").single().map("balances"))
        val ad = events("adrv").single()
        assertEquals(listOf("network", 0.5, "placement", "unit"),
            listOf(ad.getString("network"), ad.getDouble("revenue"), ad.getString("placement"), ad.getString("unit")))
        assertEquals(listOf(1), events("tr").map { it.getInt("step") })
        assertEquals("social", events("sc").single().getString("socialNetwork"))
        assertEquals("win", events("sp").single().getString("postType"))
        val pe = events("pe").single()
        assertEquals("dungeon", pe.getString("name"))
        // The parameter object merges both calls: difficulty 2 and source "map" come from the
        // start, and success and duration come from the finish.
        assertEquals("""{"successfulCompletion":true,"duration":1,"difficulty":2,"source":"map"}""", pe.map("parameter"))
        assertEquals(listOf("""{"gold":1}""", """{"gems":2}"""), listOf(pe.map("spent"), pe.map("earned")))
        val rf = events("rf").single()
        assertEquals(listOf("ads", "spring"), listOf(rf.getString("source"), rf.getString("name")))
    }
}
