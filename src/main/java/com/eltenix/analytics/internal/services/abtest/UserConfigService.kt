/*
 * Keeps the user's config as two in-memory maps built from the store: the remote values and the
 * group values of the experiment. toRemoteConfigParameters rebuilds both, while the resets rebuild
 * the remote map and empty the experiment one. Readers see the maps as last built.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * The config is built in two layers: the stored remote defaults and parameters (source Remote,
 * parameters win), then the group values of the experiment (source AbTest).
 */
internal class UserConfigService(
    private val store: AbTestStore,
    private val remoteConfigService: IRemoteConfigService,
    private val involvedExperimentsService: IInvolvedExperimentsService
) : IUserConfigService {

    @Volatile
    private var remote: Map<String, ConfigValue> = emptyMap()

    @Volatile
    private var experiment: Map<String, ConfigValue> = emptyMap()

    @Volatile
    private var level: Int? = null

    override fun toRemoteConfigParameters(marker: ExperimentMarker?) {
        remote = remoteValues()
        // An explicit marker overrides the active one; with neither, the experiment layer is
        // empty.
        experiment = (marker ?: involvedExperimentsService.activeMarker)?.let { groupValues(it) }.orEmpty()
    }

    private fun remoteValues(): Map<String, ConfigValue> = store.remoteParameters()
        ?.let { it.defaults + it.parameters }.orEmpty()
        .mapValues { ConfigValue(it.value, DTDRemoteConfigSource.Remote) }

    /**
     * A parameter with no value for the marker's group is left out, so the remote value for that
     * key shows through in getUserConfig.
     */
    private fun groupValues(marker: ExperimentMarker): Map<String, ConfigValue> =
        store.experiment(marker.experimentId)?.parameters.orEmpty().mapNotNull { parameter ->
            parameter.values[marker.group]?.let { parameter.key to ConfigValue(it, DTDRemoteConfigSource.AbTest) }
        }.toMap()

    /**
     * Experiment values override remote values that share a key.
     */
    override fun getUserConfig(): Map<String, ConfigValue> = remote + experiment

    override fun getConfigWithoutTestingExperiment(): Map<String, ConfigValue> = remote

    override fun getTestExperimentConfig(): Map<String, ConfigValue> = experiment

    override fun getChangedConfigParams(): Map<String, DTDRemoteConfigSource> = remoteConfigService.getUpdatedKeys()

    /**
     * The experiment's keys are recorded as changed (Remote, or Defaults without a remote value),
     * and the stored parameters invalidated so the next config update writes the config again.
     */
    override fun resetParametersToDefaults() {
        // Read before resetParametersToLocal empties the experiment map, which would otherwise
        // lose the keys.
        val keys = experiment.keys
        resetParametersToLocal()
        remoteConfigService.saveUpdatedKeys(keys.associateWith {
            // Each key is judged against the rebuilt remote map. Example: with experiment keys {a,
            // b} and only a stored remotely, a is marked Remote and b Defaults.
            if (it in remote) DTDRemoteConfigSource.Remote else DTDRemoteConfigSource.Defaults
        })
        // With no experiment keys nothing changed, so the stored parameters keep their version.
        if (keys.isNotEmpty()) remoteConfigService.invalidateActiveConfig()
    }

    override fun resetParametersToLocal() {
        remote = remoteValues()
        experiment = emptyMap()
    }

    override fun setCurrentUserLevel(level: Int?) {
        this.level = level
    }

    override fun getCurrentUserLevel(): Int? = level
}
