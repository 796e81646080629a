package com.eltenix.analytics.internal.services.abtest

/**
 * The window in which an offer for the found experiments is awaited.
 */
internal interface IActivationTask {
    /**
     * True only between launchTask and either the timeout or stopTask.
     */
    val isTimeoutValid: Boolean

    /**
     * Opens the window; at the timeout it closes and the block runs.
     */
    fun launchTask(block: () -> Unit)

    /**
     * Closes the window; a pending block does not run. Does nothing when no window is open.
     */
    fun stopTask()
}
