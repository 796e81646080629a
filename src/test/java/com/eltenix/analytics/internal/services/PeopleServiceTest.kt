/*
 * Tests PeopleService on its own over a Robolectric database. Apart from the state manager and the
 * card repository, its dependencies are interfaces built with java.lang.reflect.Proxy: one answers
 * getUserLevel with 3, one answers getSessionId from the sessionId field, and one records every
 * event handed to it. The tests check that text or overflowing increments are refused and that a
 * people event is made only with a session. They also check that an event carries only changed
 * keys, with removed ones sent as null once, and that cards belong to the active user.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.PeopleCardModel
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.sqlite.DatabaseHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PeopleServiceTest {
    private val db = DatabaseHelper(RuntimeEnvironment.getApplication())
    private val cards = Repository(db, "peopleCards", PeopleCardModel::init)
    private val state = StateManager("key", Repository(db, "projects", Project::init), Repository(db, "users", User::init))
    private val events = mutableListOf<IEncodable>()
    /**
     * Nullable and changed by the tests; the fake reads it on every getSessionId call, so null
     * means no session.
     */
    private var sessionId: Long? = 7L
    private val service = PeopleService(
        state, fake { name, _ -> if (name == "getUserLevel") 3 else null },
        fake { name, _ -> if (name == "getSessionId") sessionId else null },
        cards, fake { _, args -> events.add(args!![0] as IEncodable) }
    )

    /**
     * Implements interface T with a dynamic proxy that passes the method name and arguments to
     * answer; every method the answer does not name gets null.
     */
    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a) } as T

    /**
     * Removes the last recorded event from the list and returns its parameters object, or null if
     * no event was recorded.
     */
    private fun sent(): JSONObject? = events.removeLastOrNull()?.let { JSONObject(it.getJson()).optJSONObject("parameters") }

    @After
    fun close() = db.close()

    @Test
    fun incrementRefusesTextAndSumsThatAreNotFinite() {
        // Two times 0.9 of Double.MAX_VALUE overflows to infinity, so the second increment is
        // refused; the string 1 is refused too, and the value stays as set.
        service.setValue("n", PeopleParameterDouble(Double.MAX_VALUE * 0.9))
        service.increment("n", PeopleParameterString("1"))
        service.increment("n", PeopleParameterDouble(Double.MAX_VALUE * 0.9))
        assertEquals(PeopleParameterDouble(Double.MAX_VALUE * 0.9), service.getValue("n"))
    }

    @Test
    fun removedKeysAreSentAsNullOnce() {
        service.setValue("a", PeopleParameterString("x"))
        service.setValue("b", PeopleParameterLong(1))
        sessionId = null
        // With no session, no event is recorded.
        service.generatePeopleEvent(false)
        assertTrue(events.isEmpty())
        sessionId = 8L
        service.generatePeopleEvent(false)
        // Both new keys, a and b, are sent.
        assertEquals(2, sent()!!.length())
        service.unset(listOf("a"))
        service.generatePeopleEvent(false)
        // The unset key goes out as null.
        assertTrue(sent()!!.isNull("a"))
        // Nothing has changed since the last event, so none is made.
        service.generatePeopleEvent(false)
        assertTrue(events.isEmpty())
        var cleared = 0
        var filled = 0
        service.setOnClearedCard { cleared++ }
        service.setOnFilledCustomParams { filled++ }
        service.clearCard()
        service.setValue("c", PeopleParameterLong(2))
        service.setValue("d", PeopleParameterLong(2))
        // clearCard fires the cleared callback once, and the filled callback fires once across the
        // two setValue calls, not once per value.
        assertEquals(1 to 1, cleared to filled)
        service.generatePeopleEvent(true)
        val params = sent()!!
        // Three keys: b as null after clearCard, plus c and d; a was already sent as null before.
        assertTrue(params.isNull("b") && params.getLong("c") == 2L && params.length() == 3)
    }

    @Test
    fun cardsArePerUser() {
        service.setValue("a", PeopleParameterLong(1))
        val first = state.activeUser
        // A second user in the same project sees no value for a.
        state.setActiveUser(User(projectId = first.projectId, userId = "u2"))
        assertNull(service.getValue("a"))
        // Removing the first user's card while that user is inactive leaves it empty after
        // switching back.
        service.removeInactiveUsers(listOf(first))
        state.setActiveUser(first)
        assertTrue(service.getParameters(true).isEmpty())
    }
}
