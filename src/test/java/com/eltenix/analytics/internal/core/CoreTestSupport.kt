/*
 * Shared waits for the Core tests. One drains QueueManager's incoming queue; the other polls the
 * BackendReplacement until enough events of a code have arrived.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.stub.BackendReplacement
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/** Waits until the incoming queue has run what it held, twice (an answer may re-post itself). */
internal fun awaitIncoming() = repeat(2) {
    val latch = CountDownLatch(1)
    // The countdown runs only when the queue reaches this task, which is placed after the work it
    // already held.
    QueueManager.runIncoming { latch.countDown() }
    assertTrue(latch.await(10, TimeUnit.SECONDS))
}

/** The received events of [code] once there are [count] of them. */
internal fun BackendReplacement.await(code: String, count: Int = 1): List<org.json.JSONObject> {
    val deadline = System.currentTimeMillis() + 10_000
    // On timeout it returns whatever has arrived, possibly fewer than count, and the callers'
    // assertions catch that.
    while (eventsWithCode(code).size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
    return eventsWithCode(code).map { it.json }
}
