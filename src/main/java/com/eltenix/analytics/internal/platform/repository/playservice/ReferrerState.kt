/*
 * Sealed set of states the referrer flow reports: connection ended or disconnected, bind not
 * allowed, receive failure, service unavailable, feature not supported, no implementation, or
 * ReferrerData holding the referrer string, instant flag and timestamps in seconds.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

internal sealed class ReferrerState {
    object ServiceConnectionEnded: ReferrerState()
    object ServiceDisconnected   : ReferrerState()
    object BindNotAllowed        :ReferrerState()
    object ReceiveStateFail      :ReferrerState()
    object ServiceUnavailable    :ReferrerState()
    object FeatureNotSupported   :ReferrerState()
    object NoInstallReferrerImplementation:ReferrerState()
    data class ReferrerData(
        val installReferrer:String,
        val googlePlayInstantParam:Boolean,
        val installBeginTimeStampSeconds:Long,
        val referrerClickTimestampSeconds:Long

    ): ReferrerState()
}
