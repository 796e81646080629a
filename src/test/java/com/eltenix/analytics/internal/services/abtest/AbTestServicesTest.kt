/*
 * Exercises the A/B test services over a Robolectric SQLite database. AbTestStore wraps a
 * StateManager and four repositories; RemoteConfigService and InvolvedExperimentsService write
 * through it, and SuitableExperimentsService reads experiments and per-user states from it.
 * Configs come from JSON through parseRemoteConfigJson. Each test follows state carried across
 * calls: parameter versions and invalidation, audience and event marks, refused and processed
 * experiments, and the experiment marker. The services are lazy, so the last test can seed the
 * database, close the helper and let Core open the same file again.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.Defaults
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.Remote
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.awaitIncoming
import com.eltenix.analytics.internal.backend.repository.parseRemoteConfigJson
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestProject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.Comparison
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.modues.abtest.UpdatesListener
import com.eltenix.analytics.internal.modues.abtest.condition
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.remoteconfig.RemoteConfigStorageEngine
import com.eltenix.analytics.internal.storage.sqlite.DatabaseHelper
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.stub.BackendReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AbTestServicesTest {
    /**
     * Lazy, so the helper is opened on first use in each test instance and can be closed before
     * Core.initialize runs.
     */
    private val helper by lazy { DatabaseHelper(RuntimeEnvironment.getApplication()) }
    private fun repo(table: String, init: (SelectRecords) -> DbModel) = Repository(helper, table, init)
    private val store by lazy {
        AbTestStore(
            StateManager("key", repo("projects", Project::init), repo("users", User::init)),
            repo("remoteConfigParameters", RemoteConfigParameters::init), repo("abTestProject", AbTestProject::init),
            repo("abTestExperiments", AbTestsExperiment::init), repo("abTestExperimentsState", AbTestExperimentState::init)
        )
    }
    /**
     * The lambda always answers false.
     */
    private val involved by lazy { InvolvedExperimentsService(store) { false } }
    /**
     * The factory builds a new RemoteConfigStorageEngine each time it is called.
     */
    private val remote by lazy { RemoteConfigService(store, involved) { RemoteConfigStorageEngine() } }

    /**
     * The cast throws ClassCastException if the JSON does not parse to a RemoteConfig.
     */
    private fun config(json: String) = parseRemoteConfigJson(json) as RemoteConfig
    /**
     * Pairs updated and deleted keys so a single assertEquals checks both.
     */
    private fun RemoteConfigDiff.keys() = updatedKeys to deletedKeys

    @Test
    fun versionsDiffsAndResets() {
        val v1 = config("""{"remoteVersion":1,"remoteParameters":{"a":1,"b":2},"defaultParameters":{"c":3}}""")
        // The first apply reports every key as updated, defaults (c) before remote (a, b), and
        // deletes nothing.
        assertEquals(listOf("c", "a", "b") to listOf<String>(), remote.applyNewRemoteParameters(v1).keys())
        val same = config("""{"remoteVersion":1,"remoteParameters":{"a":1,"b":5}}""")
        // Same version 1: b changed 2 → 5 so it is updated, a is unchanged and left out, and c is
        // missing from the new config so it is deleted.
        assertEquals(listOf("b") to listOf("c"), remote.updateCurrentRemoteParameters(same).keys())
        assertEquals(1L, remote.getRemoteParametersProjectVersion())

        // Invalidated parameters have no version, and every key is reported again.
        remote.invalidateActiveConfig()
        // Invalidation clears the active version, while the last saved version (1) is kept.
        assertNull(remote.getRemoteParametersProjectVersion())
        assertEquals(1L, remote.getLastSavedRemoteVersion())
        assertEquals(listOf("a", "b") to listOf<String>(), remote.applyNewRemoteParameters(same).keys())

        // resetActiveConfigData keeps the version for the next update to clear.
        remote.deleteActiveConfig()
        assertEquals(1L, remote.getLastSavedRemoteVersion())
        // After deleteActiveConfig no default keys remain, while the saved version still reads 1.
        assertTrue(remote.getActualRemoteDefaultKeys().isEmpty())
        remote.clearVersion()
        assertNull(remote.getLastSavedRemoteVersion())
        // Once no saved version remains, needMigrateABTest answers true.
        assertTrue(remote.needMigrateABTest())
    }

    @Test
    fun experimentsMatchKeepStatesAndEndWithTheirDeletion() {
        val condition = condition("x")
        // A local audience condition: the people value at path vip must equal true.
        val audience = """{"code":"","searchPath":["people","vip"],"conditionsType":"local","comparison":{"operator":"eq","values":[true]}}"""
        // Experiment 7 needs event x and the vip audience and has parameter a with group A worth
        // 10; 8 needs only event x; 9 has the condition that cannot be read.
        val experiments = config(
            """{"abExperiments":[{"experimentId":7,"parameters":[{"key":"a","values":{"A":10}}],"conditions":[$condition,$audience]},
            {"experimentId":8,"conditions":[$condition]},{"experimentId":9,"conditions":[${condition.replace("local", "lokal")}]}]}"""
        ).abExperiments
        remote.applyExperiments(experiments)
        val suitable = SuitableExperimentsService(store)

        // 9 is left out (its conditions cannot be read). The event mark stays; the audience condition is met later.
        assertEquals(listOf(8L), suitable.searchSuitableExperiments(EventObject("ce", """{"name":"x"}""")))
        // A People card with vip = true, which meets 7's audience condition on the next update.
        val vip = People(1, 0, mapOf("vip" to PeopleParameterBoolean(true)), null)
        suitable.updateActiveAudienceState(AudienceLocalData(5.0, null, "en", 1), vip, null)
        assertEquals(listOf(7L, 8L), suitable.searchSuitableExperiments(null))
        suitable.removeAudienceCheckMarks()
        suitable.updateActiveAudienceState(AudienceLocalData(5.0, null, "en", 1), People(1, 0, null, null), null)
        // Without vip, 7's audience check fails once its mark is removed; 8 keeps its event mark.
        assertEquals(listOf(8L), suitable.searchSuitableExperiments(null))

        remote.createExperimentState()
        remote.markAsRefused(listOf(8L))
        suitable.markAsProcessed(listOf(7L))
        // A refused experiment (8) and a processed one (7) are no longer returned, even for a
        // matching event.
        assertEquals(listOf<Long>(), suitable.searchSuitableExperiments(EventObject("ce", """{"name":"x"}""")))

        // The marker survives a new experiments version and goes with its experiment.
        involved.activateExperimentMarker(ExperimentMarker(7, "A"))
        remote.applyExperiments(experiments)
        assertEquals(ExperimentMarker(7, "A"), involved.tryLoadExperimentMarker())
        // The parameter keys of the marked experiment 7.
        assertEquals(listOf("a"), remote.getActiveExperimentParameterKeys())
        assertFalse(remote.activeExperimentIsExpired())
        // With 7 gone from the new list, its marker is dropped and the active experiment counts as
        // expired.
        remote.applyExperiments(experiments.filter { it.experimentId != 7L })
        assertNull(involved.tryLoadExperimentMarker())
        assertTrue(remote.activeExperimentIsExpired())
        // Of the stored states, only experiment 8, the refused one, is left with a non-null
        // runAbility.
        assertEquals(listOf(8L), store.states().filter { it.second.runAbility != null }.map { it.first })
    }

    @Test
    fun backendConditionsAndComparisons() {
        // A backend condition: the value at payer.level in UserData must be at least 3.
        val backend = """{"code":"","searchPath":["payer","level"],"conditionsType":"backend","comparison":{"operator":"gte","values":[3]}}"""
        remote.applyExperiments(config("""{"abExperiments":[{"experimentId":5,"conditions":[$backend]}]}""").abExperiments)
        val suitable = SuitableExperimentsService(store)
        // Backend marks are taken again after removeAudienceCheckMarks; null backend data keeps the held data.
        listOf(2 to listOf(), 5 to listOf(5L), null to listOf(5L), 2 to listOf()).forEach { (level, expected) ->
            suitable.removeAudienceCheckMarks()
            // A null level gives null UserData rather than an empty map.
            val data = level?.let { UserData(mapOf("payer" to mapOf("level" to it))) }
            suitable.updateActiveAudienceState(AudienceLocalData(5.0, null, "en", 1), People(1, 0, null, null), data)
            assertEquals(expected, suitable.searchSuitableExperiments(null))
        }
        fun ok(op: String, value: Any?, vararg operands: Any) = Comparison(op, operands.toList()).isSatisfied(value)
        // eq 5 vs 5.0 holds across number types; "1" lt 2 fails because a string is not compared
        // with a number; 2L in [1, 2] holds; a null value fails eq; lte 2, 2 holds; the unknown
        // operator "xx" gives false.
        assertEquals(
            listOf(true, true, false, true, false, false, true, false),
            listOf(ok("eq", 5, 5.0), ok("neq", "a", "b"), ok("lt", "1", 2), ok("in", 2L, 1, 2), ok("nin", 2L, 1, 2),
                ok("eq", null, 1), ok("lte", 2, 2), ok("xx", 1, 1))
        )
    }

    @Test
    fun aStartWithoutConnectionEndsTheJoinedExperimentThatHasExpired() {
        // One second ago, so experiment 7's completion date has already passed when Core starts.
        val ended = System.currentTimeMillis() - 1000
        val stored = config(
            """{"remoteVersion":1,"experimentsVersion":1,"remoteParameters":{"a":1},
            "abExperiments":[{"experimentId":7,"completionDate":$ended,"parameters":[{"key":"a","values":{"A":10}}]}]}"""
        )
        // These steps store what an earlier run would have left: parameters, config, experiments,
        // the experiment state and the marker for group A.
        remote.applyNewRemoteParameters(stored)
        remote.applyAbTestConfig(stored)
        remote.applyExperiments(stored.abExperiments)
        remote.createExperimentState()
        involved.activateExperimentMarker(ExperimentMarker(7, "A"))
        // Closed so Core can open the database file itself during initialize.
        helper.close()

        // The server drops every connection, so Core starts with no config from the network and
        // works only from what is stored.
        val server = BackendReplacement().apply { dropConnections = true }
        // Points API at the local server.
        API.TEST_CUSTOM_URL = server.start()
        val listener = UpdatesListener()
        Core.instance.initialize(RuntimeEnvironment.getApplication(), "key", remoteConfigListener = listener)
        // Its key is reported as the code reports an ended experiment's key, and takes the remote value.
        assertEquals(mapOf("a" to Defaults), listener.next())
        // Key a takes the remote value 1 with source Remote, not the experiment's value 10 for
        // group A.
        assertEquals(ConfigValue(1, Remote), Core.instance.abTestProxy.getConfig()!!.config["a"])
        server.stop()
    }
}
