/*
 * Drives a full Core start against a local BackendReplacement that serves a config, with a test
 * advertising id set, and follows its effects. It checks the device info and first session events,
 * the identifiers that are heard, how the served exclusions filter events, and how activity stop
 * and restart map onto engagement and session events. The @After step stops the server and clears
 * the advertising id, because both are shared with later tests.
 */
package com.eltenix.analytics.internal.core

import android.app.Activity
import android.os.Build
import android.os.Looper
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.stub.BackendReplacement
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreStartTest {
    private val server = BackendReplacement()

    @After
    fun stop() {
        server.stop()
        GoogleAdvertising.setTestAdvertisingId(null)
    }

    @Test
    fun startAppliesConfigGetsIdsAndKeepsSessions() {
        // The config is set before the server starts, so the first answer Core receives already
        // carries these values.
        server.config = JSONObject().put("userCounting", true).put("sessionTimeout", 2500)
            .put("exclusions", JSONObject().put("sc", JSONArray()).put("ce", JSONArray().put("hidden")))
        val core = Core.instance
        var initialized = false
        val heardIds = mutableListOf<Long>()
        core.analyticsObserver.setInitializationCallBack { initialized = true }
        core.analyticsObserver.addIdentifiersListener { heardIds.add(it) }
        GoogleAdvertising.setTestAdvertisingId(AdvertisingData.GoogleAdvertisingId("ad-id-1", false))
        API.TEST_CUSTOM_URL = server.start()
        // Taken before initialize, this time caps the session length that the engagement event may
        // report.
        val started = System.currentTimeMillis()
        core.initialize(RuntimeEnvironment.getApplication(), "app-key")
        awaitIncoming()
        // Idling the main looper runs callbacks posted there, such as the initialization callback,
        // before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(initialized)

        val deviceInfo = server.await("di").single()
        assertEquals("Android", deviceInfo.getString("os"))
        assertEquals(Build.VERSION.RELEASE, deviceInfo.getString("deviceVersion"))
        assertEquals(Build.MODEL, deviceInfo.getString("model"))
        assertTrue(deviceInfo.getString("screenResolution").matches(Regex("\\d+x\\d+")))
        assertTrue(deviceInfo.has("timezoneOffset") && deviceInfo.has("deviceType"))
        assertEquals("ad-id-1", deviceInfo.getString("googleAdId"))
        assertEquals(false, deviceInfo.getBoolean("limitAdTracking"))
        val app = RuntimeEnvironment.getApplication()
        // The session event must carry this same longVersionCode as its appVersion.
        val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        assertEquals(versionCode, server.await("ss").single().getLong("appVersion"))
        assertEquals(1, server.await("pl").size)
        val deviceId = server.events.first().deviceId
        // With no user id set, every event carries the device id as its user id.
        assertTrue(server.events.all { it.userId == deviceId })
        assertEquals(listOf(server.eltenixIdOf(deviceId)), heardIds)

        // The served config: user counting on, "sc" excluded, and the custom event "hidden" only.
        assertEquals(1, core.analyticsProxy.getCountingFlag())
        core.analyticsProxy.socialNetworkConnect("network")
        core.analyticsProxy.customEvent("hidden", emptyMap())
        core.analyticsProxy.customEvent("control", emptyMap())
        core.analyticsProxy.sendBufferedEvents()
        assertEquals(listOf("control"), server.await("ce").map { it.getString("name") })
        assertTrue(server.eventsWithCode("sc").isEmpty())

        // Background after some foreground time; back within the 2.5 s timeout; back after it.
        Thread.sleep(1100)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Another activity started and stopped while this one is in front is no trip to the background.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        awaitIncoming()
        assertTrue(server.eventsWithCode("ue").isEmpty())
        activity.stop()
        val length = server.await("ue").single().getLong("length")
        // length is in whole seconds: at least 1 from the sleep above and at most the wall time
        // since started, so about 1 to 2 here.
        assertTrue(length in 1..(System.currentTimeMillis() - started) / 1000)
        // A restart and stop inside the 2500 ms timeout continue the same session, so still only
        // one "ss" event is expected.
        activity.restart()
        activity.stop()
        awaitIncoming()
        assertEquals(1, server.eventsWithCode("ss").size)
        // 2600 ms is longer than the 2500 ms timeout, so the restart after it opens a second
        // session with a later timestamp.
        Thread.sleep(2600)
        activity.restart()
        awaitIncoming()
        val sessions = server.await("ss", 2)
        assertEquals(2, sessions.size)
        assertTrue(sessions[1].getLong("sessionTimestamp") > sessions[0].getLong("sessionTimestamp"))
    }
}
