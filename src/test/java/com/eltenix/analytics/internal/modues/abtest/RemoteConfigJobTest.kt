/*
 * Holds the helpers shared by the A/B tests and one test of the remote config path from the server
 * to the files. UpdatesListener queues each update as a key-to-source map so tests can take
 * updates in order. waitUntil polls for up to 10 s and then asserts, awaitConfigFiles waits for
 * the config storage queue, and condition builds a local rule matching "ce" events by name. The
 * test checks the first remote config, a joined group and its marker on reports, a second config
 * version after a user round trip, and the files that an activated config leaves for a new
 * RemoteConfigStorage.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.AbTest
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.Defaults
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.Remote
import com.eltenix.analytics.external.abtest.DTDRemoteConfigUpdate
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.remoteconfig.RemoteConfigStorage
import com.eltenix.analytics.internal.storage.remoteconfig.migrations.getRemoteConfigFolderId
import com.eltenix.analytics.stub.BackendReplacement
import com.eltenix.analytics.stub.installRemoteConfig
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Hears each config update as its changed keys and their sources. */
internal class UpdatesListener : DTDRemoteConfigListener {
    private val updates = LinkedBlockingQueue<Map<String, DTDRemoteConfigSource>>()
    /**
     * associate keeps the last entry for a duplicate key, so a key changed twice in one update
     * keeps only its last source.
     */
    override fun onChanged(update: DTDRemoteConfigUpdate) = updates.put(update.changes.associate { it.key to it.source })
    /**
     * poll returns null after 10 s, and that null then fails the equality check against an
     * expected map.
     */
    fun next(): Map<String, DTDRemoteConfigSource>? = updates.poll(10, TimeUnit.SECONDS)
}

internal fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    // The condition is checked once more, so a timeout fails here instead of passing silently.
    assertTrue(condition())
}

/**
 * The latch task is queued on the storage queue behind earlier work; await returns false if 10 s
 * pass first.
 */
internal fun awaitConfigFiles() = CountDownLatch(1).also { latch -> QueueManager.remoteConfigStorageQueue { latch.countDown() } }
    .await(10, TimeUnit.SECONDS)

internal fun condition(name: String) =
    """{"code":"ce","searchPath":["name"],"conditionsType":"local","comparison":{"operator":"eq","values":["$name"]}}"""

@RunWith(RobolectricTestRunner::class)
class RemoteConfigJobTest {
    private val server = BackendReplacement()
    private val endpoints = server.installRemoteConfig()

    @Test
    fun remoteConfigAndAJoinedGroupReachTheConfigFilesAndListener() {
        endpoints.remoteConfig = JSONObject(
            """{"remoteVersion":1,"experimentsVersion":1,"remoteParameters":{"a":1,"b":"x"},
            "abExperiments":[{"experimentId":7,"parameters":[{"key":"a","values":{"A":10,"B":20}}],"conditions":[${condition("join")}]}]}"""
        )
        API.TEST_CUSTOM_URL = server.start()
        val app = RuntimeEnvironment.getApplication()
        val listener = UpdatesListener()
        Core.instance.initialize(app, "rc-key", remoteConfigListener = listener)
        val abTest = Core.instance.abTestProxy

        // The first update marks both remote keys with source Remote.
        assertEquals(mapOf("a" to Remote, "b" to Remote), listener.next())
        assertEquals(ConfigValue(1, Remote), abTest.getConfig()!!.config["a"])

        // A custom event meets the condition: the offer's group is joined, and reports carry its marker.
        Core.instance.analyticsProxy.customEvent("join", mapOf())
        assertEquals(mapOf("a" to AbTest), listener.next())
        waitUntil { server.eventsWithCode("ce").isNotEmpty() }
        val event = server.eventsWithCode("ce").first()
        // groupOf reads back which group the endpoints drew for this device and experiment 7.
        val group = endpoints.groupOf(event.deviceId, 7)!!
        assertEquals(JSONObject().put("id", 7).put("group", group).toString(), event.marker.toString())
        // With values A:10 and B:20, the drawn group decides the value: A gives 10 and B gives 20.
        assertEquals(ConfigValue(if (group == "A") 10 else 20, AbTest), abTest.getConfig()!!.config["a"])

        // Back from a new user (who keeps the config) to the default user, the config is asked again:
        // version 2 drops b and the experiment, whose key falls back to its remote value.
        endpoints.remoteConfig = JSONObject("""{"remoteVersion":2,"experimentsVersion":2,"remoteParameters":{"a":1}}""")
        Core.instance.analyticsProxy.setUserId("u1")
        Core.instance.analyticsProxy.setUserId("")
        // "b" is reported with source Defaults because version 2 no longer has it, while "a" moves
        // from AbTest back to Remote.
        assertEquals(mapOf("a" to Remote, "b" to Defaults), listener.next())
        val config = abTest.getConfig()!!
        assertEquals(mapOf("a" to ConfigValue(1, Remote)), config.config)
        assertTrue(config.isDefault)

        // The host activates the config; its files are read back as they were after a restart.
        Core.instance.remoteConfigStorage.activateNewConfig()
        awaitConfigFiles()
        // A fresh RemoteConfigStorage reads the files as a restarted app would; awaitIfRead blocks
        // until that read completes.
        val restarted = RemoteConfigStorage().apply {
            initialize("rc-key", app)
            readConfig("")
            awaitIfRead()
        }
        // Read back from the files, the value is the string "1" rather than the Int 1 that the
        // live config holds.
        assertEquals(mapOf("a" to ConfigValue("1", Remote)), restarted.getActiveConfig())
        // The path is built from the fixed prefix and getRemoteConfigFolderId of the device id, so
        // it matches the default user on this device.
        val folder = "eltenix_remotes/rc-key/DTD_Active_DTD_Default_" + getRemoteConfigFolderId(event.deviceId)
        assertTrue(File(app.filesDir, "$folder/ActiveConfig").exists())
        server.stop()
    }
}
