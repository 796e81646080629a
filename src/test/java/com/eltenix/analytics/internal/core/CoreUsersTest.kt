/*
 * Walks one Core through user changes against a served config with user counting on and a
 * parameter limit of 3. userOfEvent sends a named custom event and reads the user id it arrived
 * under, which is how each switch, rename and reset is observed. codesOf lists the event codes
 * received under one user id.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.analytics.stub.BackendReplacement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreUsersTest {
    private val server = BackendReplacement()
    /**
     * The proxy is read from the shared Core.instance, so it is the same object that initialize
     * configures later in the test.
     */
    private val proxy = Core.instance.analyticsProxy

    @After
    fun stop() = server.stop()

    /** Sends a custom event and answers the UserId it arrived under. */
    private fun userOfEvent(name: String): String? {
        proxy.customEvent(name, emptyMap())
        proxy.sendBufferedEvents()
        awaitIncoming()
        // single fails if the name arrived twice or not at all, so each call needs a fresh event
        // name.
        return server.events.single { it.code == "ce" && it.json.getString("name") == name }.userId
    }

    private fun codesOf(userId: String) = server.events.filter { it.userId == userId }.map { it.code }

    @Test
    fun usersAreSwitchedRenamedAndReported() {
        server.config = JSONObject().put("userCounting", true).put("eventParamsCount", 3)
        API.TEST_CUSTOM_URL = server.start()
        Core.instance.initialize(RuntimeEnvironment.getApplication(), "app-key")
        awaitIncoming()
        var deviceId = ""
        var userId = ""
        var version = ""
        var accountId = ""
        proxy.getDeviceId { deviceId = it }
        proxy.getObfuscatedAccountId { accountId = it }
        proxy.getUserId { userId = it }
        proxy.getSDKVersion { version = it }
        awaitIncoming()
        assertEquals(server.events.first().deviceId, deviceId)
        assertEquals(deviceId, userId)
        assertEquals(SdkConstraints.sdkVersion, version)
        assertEquals(1, proxy.getCountingFlag())
        assertEquals(3, proxy.getCustomEventParamsCount())
        assertTrue(accountId.isNotEmpty() && accountId != deviceId)

        // From the default user the session goes on under the new id; the same id again changes nothing.
        proxy.setUserId("a")
        assertEquals("a", userOfEvent("as-a"))
        proxy.setUserId("a")
        awaitIncoming()
        assertEquals(listOf("ce"), codesOf("a"))

        // From a user, with user counting on, the new user gets its own DeviceInfo and session.
        proxy.setUserId("b")
        assertEquals("b", userOfEvent("as-b"))
        // Filtering to "di" and "ss" limits the check to the two events a newly counted user gets,
        // in that order.
        assertEquals(listOf("di", "ss"), codesOf("b").filter { it == "di" || it == "ss" })

        // A rename; the device id and an equal pair are refused.
        proxy.replaceUserId("b", "c")
        proxy.replaceUserId("c", deviceId)
        proxy.replaceUserId("c", "c")
        assertEquals("c", userOfEvent("as-c"))
        // The map holds the device id, "a" and "c" but no "b": the rename replaced "b", and the
        // refused renames added nothing.
        assertEquals(mapOf(deviceId to 1, "a" to 0, "c" to 0), proxy.getUsersData())

        // An empty id returns to the default user, whose events carry the device id.
        proxy.setUserId("")
        assertEquals(deviceId, userOfEvent("as-default"))
    }
}
