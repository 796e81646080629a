/*
 * Sets out the contract for the active user's joined experiment, which lives in two layers: a
 * stored marker per user and an in-memory started experiment. activateExperimentMarker sets both.
 * stopActiveExperiment ends only the in-memory layer, and clearExperimentMarker removes only the
 * stored marker, so a full reset needs both calls.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * The experiment the active user joined: its marker is stored per user, and it is started in
 * memory once activated.
 */
internal interface IInvolvedExperimentsService {
    /**
     * The marker of the started experiment; null when none is started.
     */
    val activeMarker: ExperimentMarker?

    /**
     * The active user's stored marker; null when the user joined no experiment.
     */
    fun tryLoadExperimentMarker(): ExperimentMarker?

    /**
     * Stores the marker for the active user and starts its experiment.
     */
    fun activateExperimentMarker(marker: ExperimentMarker)

    /**
     * Deletes the active user's stored marker.
     */
    fun clearExperimentMarker()

    /**
     * Stops the started experiment; the stored marker stays.
     */
    fun stopActiveExperiment()

    /**
     * True while an experiment started through activateExperimentMarker has not been stopped.
     */
    fun isActiveExperimentStarted(): Boolean

    /**
     * True while a marker of the active user is in effect; no experiment search runs then.
     */
    fun isMarkedExperimentFound(): Boolean

    /**
     * Whether the stored experiment of this backend id is a testing one.
     */
    fun isExperimentTesting(experimentId: Long): Boolean

    /**
     * Whether a saved testing experiment is kept when the SDK starts.
     */
    fun isNeedCacheTestingExperiment(): Boolean
}
