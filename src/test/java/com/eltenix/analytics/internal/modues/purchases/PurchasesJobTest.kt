/*
 * Drives the purchases proxy against a BackendReplacement. Repeated real currency, subscription
 * and auto payments must reach the server once per order id, and a negative price is dropped.
 * Subscription history is sent once, with unusable entries filtered out. The restore-history flags
 * follow sbsConfigVersion in the server config. ask() wraps the callback queries as blocking calls
 * with a 10 second limit and returns null on timeout.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.await
import com.eltenix.analytics.internal.core.awaitIncoming
import com.eltenix.analytics.internal.modues.abtest.waitUntil
import com.eltenix.analytics.stub.BackendReplacement
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchasesJobTest {
    private val server = BackendReplacement()

    private fun ask(call: ((Boolean) -> Unit) -> Unit): Boolean? =
        LinkedBlockingQueue<Boolean>().also { q -> call { q.put(it) } }.poll(10, TimeUnit.SECONDS)

    private fun orderIds(code: String) = server.eventsWithCode(code).map { it.json.getString("orderId") }

    @Test
    fun paymentsAndHistoryReachTheBackendOncePerOrder() {
        // Version 1 at start; raising it to 2 later is what makes restoring history needed again.
        server.config = JSONObject().put("sbsConfigVersion", 1)
        API.TEST_CUSTOM_URL = server.start()
        val core = Core.instance
        core.initialize(RuntimeEnvironment.getApplication(), "app-key")
        assertNotNull(server.await("ss").firstOrNull())
        val purchases = core.purchasesProxy
        // Every call is made twice and only the first of each may be sent. subscriptionPayment
        // with o1 is expected not to be sent, since o1 was already used by realCurrencyPayment,
        // while autoPayment keeps its own o1.
        repeat(2) {
            purchases.realCurrencyPayment("o1", 1.5, "gems", "USD")
            purchases.subscriptionPayment("o1", 2.0, "vip", "USD")
            purchases.subscriptionPayment("o2", 2.0, "vip", "USD")
            purchases.autoPayment("o1", 3.0, "coins", "token", "USD", 0)
        }
        // A negative price: no rp event for o3 is expected.
        purchases.realCurrencyPayment("o3", -1.0, "gems", "USD")
        assertNotNull(server.await("ap").firstOrNull())
        awaitIncoming()
        assertEquals(listOf("o1"), orderIds("rp"))
        assertEquals(listOf("o2"), orderIds("sbs"))
        assertEquals(listOf("o1"), orderIds("ap"))
        assertEquals("token", server.eventsWithCode("ap")[0].json.getString("purchaseToken"))

        assertEquals(true, ask { purchases.isNeedRestoreHistory(it) })
        // Of the three entries only the first must appear in purchaseList: the second cannot be
        // parsed and the third names packageName other.app. The second call must not send the
        // history again.
        purchases.subscriptionHistory(listOf("""{"productId":"vip"}""", "not json", """{"packageName":"other.app"}"""))
        purchases.subscriptionHistory(listOf("""{"productId":"vip"}"""))
        assertNotNull(server.await("sbsr").firstOrNull())
        awaitIncoming()
        val history = server.eventsWithCode("sbsr")
        assertEquals(1, history.size)
        assertEquals("vip", history[0].json.getJSONArray("purchaseList").getJSONObject(0).getString("productId"))
        assertEquals(1, history[0].json.getJSONArray("purchaseList").length())
        // Sending the history clears isRestoreTransactionHistoryRequired.
        assertEquals(false, ask { purchases.isRestoreTransactionHistoryRequired(it) })

        server.config = JSONObject().put("sbsConfigVersion", 2)
        // The off and on toggle lets the version 2 config take effect; waitUntil repeats the query
        // until isNeedRestoreHistory turns true.
        core.analyticsProxy.setTrackingAvailability(false)
        core.analyticsProxy.setTrackingAvailability(true)
        waitUntil { ask { purchases.isNeedRestoreHistory(it) } == true }
        assertEquals(true, ask { purchases.isRestoreTransactionHistoryRequired(it) })
        // autoPurchaseIsInitialized clears isRestoreTransactionHistoryRequired but leaves
        // isNeedRestoreHistory true.
        purchases.autoPurchaseIsInitialized()
        assertEquals(false, ask { purchases.isRestoreTransactionHistoryRequired(it) })
        assertEquals(true, ask { purchases.isNeedRestoreHistory(it) })
        server.stop()
    }
}
