/*
 * Keeps the current backend host and moves from a failed host to the next one. It also records an
 * exhaustion mark, which is reported once until it is cleared.
 */
package com.eltenix.analytics.internal.backend.repository

internal interface IHostResolver {
    fun currentHost(): String

    fun switchToNextHost(failedHost: String): HostSwitchResult

    /**
     * True only the first time since the last clear or reset.
     */
    fun markExhaustionIfNeeded(): Boolean

    fun clearExhaustion()

    val hasFallbacks: Boolean

    /**
     * Back to the primary host.
     */
    fun reset()
}
