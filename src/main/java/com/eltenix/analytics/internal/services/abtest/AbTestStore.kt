/*
 * Provides query helpers over the four A/B repositories, scoped by the project and user ids the
 * state manager reports at the moment of each call. An experiment row has a local idKey and a
 * backend experimentId, and state rows point at the local idKey. states and updateState translate
 * between the two. The repositories are public for queries these helpers do not cover.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.domain.events.abTests.AbTestExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestProject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.byId
import com.eltenix.analytics.internal.storage.update

/**
 * The four A/B tables as the services read them: rows of the active project, and of its active user
 * where the table has a userId. Experiments are named by their backend id.
 */
internal class AbTestStore(
    private val stateManager: IStateManager,
    val parametersRepository: IRepository,
    val projectRepository: IRepository,
    val experimentsRepository: IRepository,
    val statesRepository: IRepository
) {
    /**
     * Read on every call, so queries follow user switches without rebuilding the store.
     */
    val userKey: Long get() = stateManager.activeUser.idKey

    val projectKey: Long get() = stateManager.activeProject.idKey

    /**
     * The project and user filter lists are concatenated for queries that need both.
     */
    private fun ofProject() = listOf(EventParam("projectId", SqlValue.Long(projectKey)))

    private fun ofUser() = listOf(EventParam("userId", SqlValue.Long(userKey)))

    /**
     * The active user's remote parameters; null when none are stored.
     */
    fun remoteParameters(): RemoteConfigParameters? = parametersRepository
        .getAll(RemoteConfigParameters.getColumnsTypes(), ofProject() + ofUser())
        .filterIsInstance<RemoteConfigParameters>().firstOrNull()

    fun abTestProject(): AbTestProject? = projectRepository
        .getAll(AbTestProject.columnsTypes, ofProject())
        .filterIsInstance<AbTestProject>().firstOrNull()

    /**
     * Includes expired experiments; see isExpired below.
     */
    fun experiments(): List<AbTestsExperiment> = experimentsRepository
        .getAll(AbTestsExperiment.columnsTypes, ofProject())
        .filterIsInstance<AbTestsExperiment>()

    /**
     * Loads all of the project's experiments and searches them in memory; null when absent.
     */
    fun experiment(experimentId: Long): AbTestsExperiment? = experiments().find { it.experimentId == experimentId }

    /**
     * The active user's states, each with the backend id of its experiment among [experiments].
     */
    fun states(experiments: List<AbTestsExperiment> = experiments()): List<Pair<Long, AbTestExperimentState>> {
        // Maps each local idKey to its backend id. A state whose experiment is not in the given
        // list is dropped by mapNotNull.
        val ids = experiments.associate { it.idKey to it.experimentId }
        return statesRepository.getAll(AbTestExperimentState.columnsTypes, ofUser())
            .filterIsInstance<AbTestExperimentState>()
            .mapNotNull { state -> ids[state.experimentId]?.let { it to state } }
    }

    /**
     * Changes the active user's state of a stored experiment, creating the state when there is
     * none; false when the experiment is not stored.
     */
    fun updateState(experimentId: Long, change: (AbTestExperimentState) -> Unit): Boolean {
        // Reads the experiments once and reuses the list for the state lookup, so both use the
        // same snapshot.
        val experiments = experiments()
        val experiment = experiments.find { it.experimentId == experimentId } ?: return false
        // A missing state is inserted with defaults before change runs. For example, a first call
        // for experiment 42 inserts the state, applies the change, then updates it.
        val state = states(experiments).find { it.first == experimentId }?.second
            ?: AbTestExperimentState(userId = userKey, experimentId = experiment.idKey).also { statesRepository.insert(it) }
        change(state)
        // Writes back the same object that change modified, whether it was found or just inserted.
        statesRepository.update(state)
        return true
    }

    /**
     * Deletes the experiment with the states (and so the markers and refusals) of every user.
     */
    fun deleteExperiment(experiment: AbTestsExperiment) {
        // States are matched by the local idKey and deleted for every user before the experiment
        // row goes.
        statesRepository.delete(listOf(EventParam("experimentId", SqlValue.Long(experiment.idKey))))
        experimentsRepository.delete(byId(experiment.idKey))
    }
}

/**
 * A completion date (ms since the epoch) that has passed; a null one never expires.
 */
internal fun AbTestsExperiment.isExpired(): Boolean = completionDate?.let { it <= System.currentTimeMillis() } ?: false
