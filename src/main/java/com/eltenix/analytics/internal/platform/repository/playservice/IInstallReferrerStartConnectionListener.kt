/*
 * Two outcomes of starting: setup finished with a state, or the service disconnected.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * Hears the result of starting the install referrer connection.
 */
internal interface IInstallReferrerStartConnectionListener {
    fun referrerSetupFinished(state: InstallReferrerState)

    fun referrerServiceDisconnected()
}
