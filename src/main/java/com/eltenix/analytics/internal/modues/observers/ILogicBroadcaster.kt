package com.eltenix.analytics.internal.modues.observers

/**
 * The side of the analytics logic that the analytics observer listens to.
 */
interface ILogicBroadcaster {
    /**
     * The callback hears the backend id of the device.
     */
    fun setOnBackendIdentifiersUpdate(callback: ((Long) -> Unit)?)

    /**
     * The callback hears the user counting flag of each new SDK config.
     */
    fun setUserCounting(userCounting: ((Boolean) -> Unit)?)

    /**
     * Hands the stored backend id to the identifiers callback, if the stored identifiers are valid.
     */
    fun forceUpdate()
}
