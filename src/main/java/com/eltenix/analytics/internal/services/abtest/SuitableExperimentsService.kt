/*
 * Decides which stored experiments the user currently qualifies for. updateActiveAudienceState
 * builds the audience JSON and keeps the backend data. searchSuitableExperiments runs each
 * eligible experiment's unchecked conditions against the event, the audience or the backend data,
 * and records the marks in the held conditions map, so marks build up across calls. Every member
 * except suitable is used under this object's lock.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.domain.events.abTests.ConditionsType
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.domain.events.people.getValue
import org.json.JSONException
import org.json.JSONObject

/**
 * A condition's searchPath walks its source: the event's JSON for a LOCAL condition with an
 * eventCode; the audience ({"screenInches", "country", "language", "currentLevel", "people": {card}})
 * for a LOCAL one without; the backend's user data for a BACKEND one. A met event condition stays
 * checked (so conditions may be met by different events); audience and backend ones are checked
 * again after removeAudienceCheckMarks. An experiment whose conditions cannot be read never matches.
 */
internal class SuitableExperimentsService(private val store: AbTestStore) : ISuitableExperimentsService {

    /**
     * Read and replaced without the lock by the get and set methods; markAsProcessed replaces it
     * under the lock.
     */
    @Volatile
    private var suitable: List<Long> = emptyList()
    private val processed = mutableSetOf<Long>()

    /**
     * The conditions of each experiment (by backend id) with their marks.
     */
    private val conditions = mutableMapOf<Long, List<Condition>>()
    private var audience: JSONObject? = null
    private var level: Int? = null
    /**
     * Replaced only by a non-null backendUserData, so earlier backend data survives later updates.
     */
    private var backendData: UserData? = null

    @Synchronized
    override fun searchSuitableExperiments(event: EventObject?): List<Long> {
        val experiments = store.experiments()
        val refused = store.states(experiments).filter { it.second.runAbility == RemoteConfigService.REFUSED }.map { it.first }
        // An event whose json cannot be parsed leaves its event conditions with no value, while
        // audience and backend conditions are still checked.
        val eventJson = event?.let { try { JSONObject(it.json) } catch (e: JSONException) { null } }
        return experiments
            .filter { it.experimentId !in refused && it.experimentId !in processed && !it.isExpired() }
            .filter { experiment ->
                val marks = marksOf(experiment) ?: return@filter false
                // Only unchecked marks are tested, so a mark set by an earlier event is never
                // undone here. Example: if condition A needs event x and condition B needs event
                // y, sending x and then y makes the experiment match on the y call.
                marks.forEach { if (!it.isChecked) it.isChecked = isMet(it, event, eventJson) }
                marks.all { it.isChecked }
            }
            .map { it.experimentId }
    }

    /**
     * The held conditions, or the stored ones when they changed.
     */
    private fun marksOf(experiment: AbTestsExperiment): List<Condition>? {
        val stored = experiment.conditions ?: return null
        val held = conditions[experiment.experimentId]
        // Held marks survive only while the held conditions, with isChecked cleared, equal the
        // stored ones. Otherwise the stored list is held from then on.
        return if (held != null && held.map { it.copy(isChecked = false) } == stored) held
        else stored.also { conditions[experiment.experimentId] = it }
    }

    private fun isMet(condition: Condition, event: EventObject?, eventJson: JSONObject?): Boolean {
        // BACKEND conditions read the backend data, and other conditions with no eventCode read
        // the audience. The rest read the parsed event only when its code matches. For example,
        // path ["people", k] reads key k of the audience's people object.
        val source: Any? = when {
            condition.conditionsType == ConditionsType.BACKEND -> backendData?.data
            condition.eventCode.isEmpty() -> audience
            event?.code == condition.eventCode -> eventJson
            else -> null
        }
        // Each key steps into a JSONObject or a Map. Any other value, or a missing key, gives null
        // for the rest of the path.
        val value = condition.searchPath.fold(source) { node, key ->
            when (node) {
                is JSONObject -> node.opt(key)
                is Map<*, *> -> node[key]
                else -> null
            }
        }
        // JSON null is passed on as Kotlin null, so a field that is present but null compares like
        // a missing one.
        return condition.comparison.isSatisfied(value.takeUnless { it == JSONObject.NULL })
    }

    override fun hasLocalExperiments(): Boolean = store.experiments().isNotEmpty()

    override fun getSuitableExperiments(): List<Long> = suitable

    override fun setSuitableExperiments(experiments: List<Long>?) {
        suitable = experiments.orEmpty()
    }

    /**
     * They are no longer awaiting an offer either.
     */
    @Synchronized
    override fun markAsProcessed(experimentIds: List<Long>) {
        processed.addAll(experimentIds)
        suitable = suitable - experimentIds.toSet()
    }

    @Synchronized
    override fun clearTemporaryProcessedExperiments() = processed.clear()

    @Synchronized
    override fun removeAudienceCheckMarks() = conditions.values.flatten()
        .filter { it.conditionsType == ConditionsType.BACKEND || it.eventCode.isEmpty() }
        .forEach { it.isChecked = false }

    /**
     * The event marks go too: they were the previous user's.
     */
    @Synchronized
    override fun resetAudienceState() {
        audience = null
        level = null
        backendData = null
        conditions.clear()
    }

    @Synchronized
    override fun getAudienceStateLevel(): Int? = level

    @Synchronized
    override fun updateActiveAudienceState(localData: AudienceLocalData, people: People, backendUserData: UserData?) {
        // putOpt skips null values, so a missing country or level, or a screen size that is not
        // finite, leaves its key out, and conditions on it see null.
        audience = JSONObject()
            .putOpt("screenInches", localData.screenInches.takeIf { it.isFinite() })
            .put("language", localData.language)
            .putOpt("country", localData.country)
            .putOpt("currentLevel", localData.currentLevel)
            .put("people", JSONObject().apply { people.parameters?.forEach { (key, value) -> putOpt(key, value.getValue()) } })
        level = localData.currentLevel
        backendUserData?.let { backendData = it }
    }
}
