/*
 * Mirrors the reset, invalidate and activity calls of IAbTestLogic, so callers can keep one A/B
 * test object whether or not the module exists yet. initialize supplies the module together with
 * the lifecycle source.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

/**
 * The entry to the A/B test module, present before the SDK is initialized. Calls made before
 * initialize are not forwarded.
 */
interface IAbTestProxy {
    /**
     * Null before initialize.
     */
    fun getConfig(): UserRemoteConfig?

    /**
     * Hands over the module and subscribes it to the app's foreground and background transitions.
     */
    fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository)

    fun invalidateActiveConfig()

    fun resetActiveConfigData()

    fun resetConfig()

    fun startActivity()

    fun stopActivity()
}
