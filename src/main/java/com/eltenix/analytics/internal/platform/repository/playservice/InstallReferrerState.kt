/*
 * Sealed result type for an install-referrer lookup: InstallReferrerData carries the referrer
 * string, instant flag, and begin and click times in seconds, while each other case is a singleton
 * marking one failure kind.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

internal sealed class InstallReferrerState{
    data class InstallReferrerData(
        val installReferrer:String,
        val googlePlayInstantParam:Boolean,
        val installBeginTimeStampSeconds:Long,
        val referrerClickTimestampSeconds:Long
    ):InstallReferrerState()

    object SecurityException:InstallReferrerState()
    object ReceiveStateFail:InstallReferrerState()
    object DeadObjectException:InstallReferrerState()
    object ServiceUnavailable:InstallReferrerState()
    object FeatureNotSupported:InstallReferrerState()
    object NoInstallReferrerImplementation:InstallReferrerState()
}
