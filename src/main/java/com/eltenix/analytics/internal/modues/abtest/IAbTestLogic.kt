package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration

/**
 * The A/B test and remote config module. AbTestLogicProxy calls it on the incoming queue, except
 * getConfig and invalidateActiveConfig, which run on the caller's thread.
 */
interface IAbTestLogic {
    /**
     * The active user's config as it would be written now.
     */
    fun getConfig(): UserRemoteConfig

    /**
     * Marks the active user's remote parameters as out of date.
     */
    fun invalidateActiveConfig()

    /**
     * Registers the module's callbacks on the services; called once before startAbTestLogic.
     */
    fun prepareCallbacks()

    /**
     * Drops the active user's config; the next backend config update only clears the version.
     */
    fun resetActiveConfigData()

    /**
     * Leaves the involved or pending experiment and restarts the search with default values.
     */
    fun resetConfig()

    /**
     * Drops a saved testing experiment unless it is to be kept, applies the configured level,
     * requests the backend config, and restores the user's experiment or starts the search.
     */
    fun startAbTestLogic(analyticsConfig: DTDAnalyticsConfiguration)

    /**
     * The app came to the foreground.
     */
    fun startActivity()

    /**
     * The app went to the background.
     */
    fun stopActivity()
}
