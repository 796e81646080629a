/*
 * Drives the example host under Robolectric. It waits until the remote config listener has fired,
 * then reads the active config through the A/B proxy. It sends a people value, events and a
 * payment, switches the user id and sends the buffered events. Finally it waits for the
 * replacement backend to receive an event tagged with the new user and prints everything that
 * backend holds.
 */
package com.eltenix.analytics.example

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Runs the example host under Robolectric, makes a few calls across the proxies and prints the results. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    /**
     * Polls every 50 ms for at most 10 seconds; on timeout it just returns, so the test goes on
     * and prints whatever has arrived.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ExampleApplication
        val backend = app.backend
        waitFor { app.configHeard }
        with(Core.instance) {
            println("getConfig: " + abTestProxy.getConfig()?.config?.entries?.joinToString { "${it.key}=${it.value.value} (${it.value.source})" })
            peopleProxy.setValue("setValue", "nickname", PeopleParameterString("Ann"))
            analyticsProxy.customEvent("level_started", mapOf("map" to "forest", "attempt" to 2))
            analyticsProxy.levelUp(2, mapOf("gold" to 150L))
            purchasesProxy.realCurrencyPayment("order-1", 4.99, "starter_pack", "USD")
            analyticsProxy.setUserId("player-42")
            analyticsProxy.customEvent("shop_opened", emptyMap())
            analyticsProxy.sendBufferedEvents()
        }
        waitFor { backend.events.any { it.userId == "player-42" } }
        println("The backend replacement received:")
        backend.events.forEach { println("  ${it.code} (user ${it.userId}): ${it.json}") }
    }
}
