/*
 * Runs Core's people proxy against a BackendReplacement. Card values are set, incremented,
 * reserved and read back; the card is then flushed as pl events, unset and cleared. Push receive,
 * open and token calls must each produce one event. Every proxy call takes a leading name string,
 * given here as the name of the called method. value() turns the callback read into a blocking one
 * that waits up to 10 seconds.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.await
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.stub.BackendReplacement
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The people card and push messaging through Core's proxies.
 */
@RunWith(RobolectricTestRunner::class)
class PeopleJobTest {
    private val server = BackendReplacement()

    @After
    fun stop() = server.stop()

    private fun value(key: String): PeopleParameter? {
        val answer = LinkedBlockingQueue<Any>()
        // The callback may give null, which a LinkedBlockingQueue refuses, so null is put as Unit
        // and turned back into null after the poll; a timeout also gives null.
        Core.instance.peopleProxy.getValue("getValue", key) { answer.put(it ?: Unit) }
        return answer.poll(10, TimeUnit.SECONDS).takeIf { it != Unit } as PeopleParameter?
    }

    @Test
    fun cardChangesAndPushesReachTheBackend() {
        API.TEST_CUSTOM_URL = server.start()
        Core.instance.initialize(RuntimeEnvironment.getApplication(), "app-key")
        assertNotNull(server.await("ss").firstOrNull())
        val people = Core.instance.peopleProxy

        people.setValue("setValue", "name", PeopleParameterString("Ann"))
        people.setValue("setValue", "age", PeopleParameterLong(30))
        // Incrementing the Long 30 by the Double 2.5 leaves the Double 32.5, as the read below
        // shows.
        people.increment("increment", "age", PeopleParameterDouble(2.5))
        // The key is given as Tester but sent as tester, and a tstr event with tester true also
        // follows.
        people.setValue("setValue", "Tester", PeopleParameterBoolean(true))
        people.setValue("setValue", "cheater", PeopleParameterString("yes"))
        // setReservedValue replaces the string yes with false, and the read of CHEATER below finds
        // it, so keys match without regard to case.
        people.setReservedValue("setCheater", "cheater", PeopleParameterBoolean(false))
        assertEquals(PeopleParameterDouble(32.5), value("age"))
        assertEquals(PeopleParameterBoolean(false), value("CHEATER"))
        Core.instance.analyticsProxy.sendBufferedEvents()
        // Waits until two pl requests have arrived and takes the last one, which holds all four
        // keys with their final values.
        val sent = server.await("pl", 2).last().getJSONObject("parameters")
        assertEquals("""{"name":"Ann","age":32.5,"tester":true,"cheater":false}""", sent.toString())
        assertTrue(server.await("tstr").single().getBoolean("tester"))

        people.unset("unset", listOf("name"))
        assertEquals(null, value("name"))
        people.clearUser("clearUser")
        assertEquals(null, value("age"))
        val cleared = server.await("pl", 3).last().getJSONObject("parameters")
        // After unset and clearUser, name and age are sent as JSON null and the object still has
        // four keys, so removed keys are not dropped.
        assertTrue(cleared.isNull("name") && cleared.isNull("age") && cleared.length() == 4)

        val messaging = Core.instance.messagingProxy
        // Receive, open and token each go out as one event (pr, po and pt), with no explicit
        // flush.
        messaging.pushReceive(1000L, 5)
        messaging.pushOpened(2000L, 5, "open")
        messaging.pushToken("token", true)
        assertEquals(5, server.await("pr").single().getInt("pushId"))
        assertEquals("open", server.await("po").single().getString("button"))
        assertTrue(server.await("pt").single().getBoolean("isAllowed"))
    }
}
