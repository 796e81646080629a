package com.eltenix.analytics.internal.backend.repository

/** Result of [IHostResolver.switchToNextHost]. */
internal sealed class HostSwitchResult {
    /** Switched from [from] to [to]; caller should retry the request on [to]. */
    data class Switched(val from: String, val to: String) : HostSwitchResult()

    /** The failing host no longer matches the active one — another request already switched; [host] is the active host. */
    data class AlreadySwitched(val host: String) : HostSwitchResult()

    /** No hosts remain to switch to. */
    object Exhausted : HostSwitchResult()
}
