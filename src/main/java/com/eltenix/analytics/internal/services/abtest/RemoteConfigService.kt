/*
 * Keeps the remote config, the experiments and the user's experiment states in the A/B test store.
 * A config response goes through applyNewRemoteParameters or updateCurrentRemoteParameters, which
 * store it and return the diff of keys, then through applyAbTestConfig and applyExperiments.
 * createExperimentState then gives stored experiments a state row for the user. The updated-keys
 * map collects the source of each changed key until it is cleared, and UserConfigService reads it
 * as the changed config params. The versions read here let callers compare a response with what is
 * stored.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.AbTestExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestProject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.storage.remoteconfig.IRemoteConfigStorage
import com.eltenix.analytics.internal.storage.byId
import com.eltenix.analytics.internal.storage.save

/**
 * The active user's remote parameters keep the version they came with; an invalidated row counts as
 * having no version, so the next config update reports every key again. The changed keys and the
 * reset state live in memory.
 */
internal class RemoteConfigService(
    private val store: AbTestStore,
    private val involvedExperimentsService: IInvolvedExperimentsService,
    private val remoteConfigStorage: () -> IRemoteConfigStorage = { Core.instance.remoteConfigStorage }
) : IRemoteConfigService {

    // Guarded by synchronizing on itself. Keys keep the order they were first saved in, and saving
    // a key again overwrites its source.
    private val updatedKeys = LinkedHashMap<String, DTDRemoteConfigSource>()

    // A flag set and read by callers; this class does nothing else with it.
    @Volatile
    private var resetConfigState = false

    override fun clearUpdatedKeys() = synchronized(updatedKeys) { updatedKeys.clear() }

    override fun saveUpdatedKeys(keys: Map<String, DTDRemoteConfigSource>) = synchronized(updatedKeys) { updatedKeys.putAll(keys) }

    // Returns a copy, so callers can iterate it while other threads save keys.
    override fun getUpdatedKeys(): Map<String, DTDRemoteConfigSource> = synchronized(updatedKeys) { LinkedHashMap(updatedKeys) }

    override fun hasNotAppliedRemoteParameters(): Boolean = synchronized(updatedKeys) { updatedKeys.isNotEmpty() }

    override fun getActiveExperimentParameterKeys(): List<String> =
        involvedExperimentsService.activeMarker?.let { store.experiment(it.experimentId) }?.parameters.orEmpty().map { it.key }

    override fun getActualRemoteDefaultKeys(): Set<String> = store.remoteParameters()?.defaults?.keys ?: emptySet()

    // An invalidated row gives null here, though getLastSavedRemoteVersion still returns its
    // version.
    override fun getRemoteParametersProjectVersion(): Long? =
        store.remoteParameters()?.takeUnless { it.isInvalidated }?.remoteVersion

    override fun getLastSavedRemoteVersion(): Long? = store.remoteParameters()?.remoteVersion

    override fun getResetConfigState(): Boolean = resetConfigState

    override fun setResetConfigState(state: Boolean) {
        resetConfigState = state
    }

    /**
     * Deletes the active user's row, so the next update is applied as a new version.
     */
    override fun clearVersion() {
        // byId matches the row's _id, so only the active user's parameters go. With no row,
        // nothing happens.
        store.remoteParameters()?.let { store.parametersRepository.delete(byId(it.idKey)) }
    }

    /**
     * The new user's stored version no longer counts: the next update writes its whole config into
     * its own folder and reports every key.
     */
    override fun resetParametersVersion() = invalidateActiveConfig()

    /**
     * True when the user has no stored parameters (they were cleared, or come from before the
     * remote config was kept per user).
     */
    override fun needMigrateABTest(): Boolean = store.remoteParameters() == null

    // Both entry points share storeParameters, so a new config and a current one are stored and
    // diffed alike.
    override fun applyNewRemoteParameters(config: RemoteConfig): RemoteConfigDiff = storeParameters(config)

    override fun updateCurrentRemoteParameters(config: RemoteConfig): RemoteConfigDiff = storeParameters(config)

    /**
     * Remote defaults and parameters are compared as one map (parameters win). Updated: new or
     * changed keys, or every key when the row was invalidated; deleted: stored keys not sent again.
     */
    private fun storeParameters(config: RemoteConfig): RemoteConfigDiff {
        val stored = store.remoteParameters()
        // On a shared key the parameter value wins, because the right-hand map of + overrides the
        // left.
        val old = stored?.let { it.defaults + it.parameters }.orEmpty()
        val new = config.defaultParameters.defaults + config.remoteParameters.parameters
        val all = stored?.isInvalidated == true
        // Example: stored {a=1, b=2} and sent {a=1, c=3} give deleted [b] and updated [c]; if the
        // row was invalidated, updated is [a, c]. Values are compared by toString, so 1 and "1"
        // count as equal.
        val diff = RemoteConfigDiff(
            (old.keys - new.keys).toMutableList(),
            new.filter { (key, value) -> all || old[key]?.toString() != value.toString() }.keys.toMutableList()
        )
        // A missing row is created for the store's project and user keys. save then inserts it or
        // rewrites the stored row, depending on its idKey.
        val row = stored ?: RemoteConfigParameters(projectId = store.projectKey, userId = store.userKey)
        row.remoteVersion = config.remoteVersion
        row.defaults = config.defaultParameters.defaults
        row.parameters = config.remoteParameters.parameters
        // Clearing the flag makes the next diff compare values again instead of reporting every
        // key.
        row.isInvalidated = false
        store.parametersRepository.save(row)
        return diff
    }

    override fun getAbTestsProjectVersion(): Long? = store.abTestProject()?.version

    override fun applyAbTestConfig(config: RemoteConfig) {
        // One row per project, created when missing and overwritten with the experiments version
        // and the user properties.
        val row = store.abTestProject() ?: AbTestProject(projectId = store.projectKey)
        row.version = config.experimentsVersion
        row.userProperties = config.userProperties
        store.projectRepository.save(row)
    }

    /**
     * Stored experiments are updated in place, so the users' states (markers, refusals) stay; those
     * not sent again are deleted with their states.
     */
    override fun applyExperiments(experiments: List<AbTestsExperiment>) {
        // Indexed by backend experiment id, so an experiment that is sent again reuses its stored
        // idKey.
        val stored = store.experiments().associateBy { it.experimentId }
        // Deletion comes first: stored experiments that are absent from the response go, with
        // their states.
        stored.values.filter { old -> experiments.none { it.experimentId == old.experimentId } }
            .forEach { store.deleteExperiment(it) }
        experiments.forEach {
            // An idKey of -1 makes save insert a new row; a stored idKey makes it update that row
            // in place.
            store.experimentsRepository.save(it.copy(idKey = stored[it.experimentId]?.idKey ?: -1L, projectId = store.projectKey))
        }
    }

    override fun deleteExpiredExperiments() = store.experiments().filter { it.isExpired() }.forEach { store.deleteExperiment(it) }

    override fun createExperimentState() {
        val experiments = store.experiments()
        val withState = store.states(experiments).map { it.first }
        experiments.filter { it.experimentId !in withState }.forEach {
            store.statesRepository.insert(AbTestExperimentState(userId = store.userKey, experimentId = it.idKey))
        }
    }

    override fun activeExperimentIsExpired(): Boolean {
        val marker = involvedExperimentsService.activeMarker ?: return false
        // An active marker whose experiment is no longer stored counts as expired; with no active
        // marker, nothing is expired.
        return store.experiment(marker.experimentId)?.isExpired() ?: true
    }

    // SuitableExperimentsService filters on this REFUSED value, which keeps these experiments out
    // of every search.
    override fun markAsRefused(experimentIds: List<Long>) = experimentIds.forEach { id ->
        store.updateState(id) { it.runAbility = REFUSED }
    }

    /**
     * Empty user data gives null, which keeps the data the audience checks already hold.
     */
    override fun enrichUserData(summaryBackendData: SummaryBackendData): UserData? =
        summaryBackendData.userData.takeIf { it.data.isNotEmpty() }

    override fun getUserProperties(): UserProperties? = store.abTestProject()?.userProperties

    override fun invalidateActiveConfig() {
        // Keeps the stored values and version. The flag alone makes
        // getRemoteParametersProjectVersion return null and the next storeParameters report every
        // key.
        store.remoteParameters()?.let {
            it.isInvalidated = true
            store.parametersRepository.save(it)
        }
    }

    /**
     * Clears the parameters and the config files but keeps the version, which clearVersion drops.
     */
    override fun deleteActiveConfig() {
        store.remoteParameters()?.let {
            it.defaults = emptyMap()
            it.parameters = emptyMap()
            store.parametersRepository.save(it)
        }
        // The files are removed even when the user has no parameter row.
        remoteConfigStorage().deleteActiveConfigFiles()
    }

    override fun deleteRemoteDataForUsers(usersIds: List<Long>) {
        store.parametersRepository.deleteByUserIds(usersIds)
        store.statesRepository.deleteByUserIds(usersIds)
    }

    companion object {
        /**
         * The runAbility of an experiment the backend refused to the user.
         */
        const val REFUSED = "refused"
    }
}
