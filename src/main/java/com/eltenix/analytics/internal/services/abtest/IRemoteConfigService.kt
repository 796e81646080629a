/*
 * Sets out the contract for what is stored about remote config: versions, parameters, experiments
 * and per-user states, plus updated keys kept until cleared. A config of a new remote version goes
 * to applyNewRemoteParameters and one of the same version to updateCurrentRemoteParameters; both
 * report the changed keys as a RemoteConfigDiff. After createExperimentState, every stored
 * experiment has a state row for the active user. User ids here are users._id values.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

/**
 * The stored remote config of the project and the active user: the tables remoteConfigParameters,
 * abTestProject, abTestExperiments and abTestExperimentsState.
 */
internal interface IRemoteConfigService {
    /**
     * Forgets the keys saved by saveUpdatedKeys.
     */
    fun clearUpdatedKeys()

    /**
     * Records changed keys and their sources until the next config update reports them.
     */
    fun saveUpdatedKeys(keys: Map<String, DTDRemoteConfigSource>)

    /**
     * The keys saved since the last clearUpdatedKeys, in order.
     */
    fun getUpdatedKeys(): Map<String, DTDRemoteConfigSource>

    /**
     * True while stored changes have not yet been written to the user's config.
     */
    fun hasNotAppliedRemoteParameters(): Boolean

    /**
     * The parameter keys of the experiment the user joined; empty when there is none.
     */
    fun getActiveExperimentParameterKeys(): List<String>

    /**
     * The keys of the stored remote defaults.
     */
    fun getActualRemoteDefaultKeys(): Set<String>

    /**
     * The remote version of the active user's parameters; null when none are stored.
     */
    fun getRemoteParametersProjectVersion(): Long?

    /**
     * The saved remote version that clearVersion clears; null when none is saved.
     */
    fun getLastSavedRemoteVersion(): Long?

    fun getResetConfigState(): Boolean

    /**
     * While true, the next backend config update only clears the version.
     */
    fun setResetConfigState(state: Boolean)

    /**
     * Afterwards getLastSavedRemoteVersion returns null until a version is saved again.
     */
    fun clearVersion()

    /**
     * Called when the active user changes, before the new user's config is requested.
     */
    fun resetParametersVersion()

    /**
     * True when the config is to be written again once the user's experiment marker is restored.
     */
    fun needMigrateABTest(): Boolean

    /**
     * Stores the remote parameters and defaults of a new remote version and returns the keys that
     * changed.
     */
    fun applyNewRemoteParameters(config: RemoteConfig): RemoteConfigDiff

    /**
     * Updates the stored parameters of the same remote version and returns the keys that changed.
     */
    fun updateCurrentRemoteParameters(config: RemoteConfig): RemoteConfigDiff

    /**
     * The stored experiments version; null when none is stored.
     */
    fun getAbTestsProjectVersion(): Long?

    /**
     * Stores the experiments version and the user properties of the config.
     */
    fun applyAbTestConfig(config: RemoteConfig)

    /**
     * Replaces the stored experiments.
     */
    fun applyExperiments(experiments: List<AbTestsExperiment>)

    /**
     * Removes the stored experiments that have expired. After this, activeExperimentIsExpired
     * reports true if the joined experiment was among them.
     */
    fun deleteExpiredExperiments()

    /**
     * Creates the active user's state row for each stored experiment that has none.
     */
    fun createExperimentState()

    /**
     * True when the experiment the user joined is no longer stored or has expired.
     */
    fun activeExperimentIsExpired(): Boolean

    /**
     * The active user is never offered these experiments again.
     */
    fun markAsRefused(experimentIds: List<Long>)

    /**
     * The user data for the BACKEND conditions of the audience checks.
     */
    fun enrichUserData(summaryBackendData: SummaryBackendData): UserData?

    /**
     * The stored user properties; null when none are stored.
     */
    fun getUserProperties(): UserProperties?

    /**
     * Marks the active user's stored parameters as out of date.
     */
    fun invalidateActiveConfig()

    /**
     * Deletes the active user's stored parameters.
     */
    fun deleteActiveConfig()

    /**
     * Deletes the parameters and experiment states of these users (users._id).
     */
    fun deleteRemoteDataForUsers(usersIds: List<Long>)
}
