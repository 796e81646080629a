/*
 * Declares how the user's config is assembled and read. toRemoteConfigParameters rebuilds the
 * config from stored data, and the getters return the layers as last built. The two resets drop
 * the experiment layer, one falling back to the defaults and one to the locally stored parameters.
 * The user level is held here so that audience conditions can see it.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * Builds the active user's config: the remote defaults and parameters, then the values of the
 * joined experiment's group, each tagged with its source.
 */
internal interface IUserConfigService {
    /**
     * Rebuilds the config with the group values of this marker's experiment; null takes the
     * experiment that is started, if any.
     */
    fun toRemoteConfigParameters(marker: ExperimentMarker?)

    /**
     * Remote values with the experiment's group values laid over them, as last rebuilt.
     */
    fun getUserConfig(): Map<String, ConfigValue>

    /**
     * The config without the values of a testing experiment.
     */
    fun getConfigWithoutTestingExperiment(): Map<String, ConfigValue>

    /**
     * The values of the testing experiment only.
     */
    fun getTestExperimentConfig(): Map<String, ConfigValue>

    /**
     * The keys changed since the config was last written, with their sources, in order.
     */
    fun getChangedConfigParams(): Map<String, DTDRemoteConfigSource>

    /**
     * Drops the experiment's values and resets the parameters to the defaults.
     */
    fun resetParametersToDefaults()

    /**
     * Drops the experiment's values and resets the parameters to the locally stored ones.
     */
    fun resetParametersToLocal()

    /**
     * The level the audience conditions see; null when unknown.
     */
    fun setCurrentUserLevel(level: Int?)

    /**
     * Returns what setCurrentUserLevel last stored.
     */
    fun getCurrentUserLevel(): Int?
}
