/*
 * Tracks the experiment the user joined in two places. A persisted marker is found by scanning the
 * user's experiment states for a non-null involvement. An in-memory active marker says the
 * experiment is started. activateExperimentMarker writes both, clearExperimentMarker erases only
 * the persisted one, and stopActiveExperiment erases only the in-memory one.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.update

/**
 * The marker is stored as JSON in the involvement of the user's state of that experiment, so it
 * goes when the experiment is deleted; the started experiment is held in memory.
 */
internal class InvolvedExperimentsService(
    private val store: AbTestStore,
    private val cacheTestExperiment: () -> Boolean = { Core.instance.abTestInitialData.cacheTestExperiment }
) : IInvolvedExperimentsService {

    @Volatile
    override var activeMarker: ExperimentMarker? = null
        private set

    override fun tryLoadExperimentMarker(): ExperimentMarker? =
        store.states().firstNotNullOfOrNull { it.second.involvement }?.let { ExperimentMarker.fromJson(it) }

    override fun activateExperimentMarker(marker: ExperimentMarker) {
        // Storage is rewritten only when the stored marker is not equal to this one, and every
        // other involvement is cleared first, so one marker is stored at a time.
        if (tryLoadExperimentMarker() != marker) {
            clearExperimentMarker()
            // A false result is only logged; the in-memory marker below is still set.
            if (!store.updateState(marker.experimentId) { it.involvement = marker.toJson().toString() }) {
                Logger.warning("[A/B-Test Module] Experiment [${marker.experimentId}] is not stored, its marker is kept in memory only")
            }
        }
        activeMarker = marker
    }

    // Clears the involvement of every state the store returns, not just the active experiment's.
    override fun clearExperimentMarker() = store.states().map { it.second }.filter { it.involvement != null }.forEach {
        it.involvement = null
        store.statesRepository.update(it)
    }

    override fun stopActiveExperiment() {
        activeMarker = null
    }

    override fun isActiveExperimentStarted(): Boolean = activeMarker != null

    override fun isMarkedExperimentFound(): Boolean = tryLoadExperimentMarker() != null

    override fun isExperimentTesting(experimentId: Long): Boolean = store.experiment(experimentId)?.isTesting == true

    override fun isNeedCacheTestingExperiment(): Boolean = cacheTestExperiment()
}
