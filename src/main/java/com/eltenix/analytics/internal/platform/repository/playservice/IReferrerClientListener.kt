/*
 * Only onReferrerSetup carries data: the referrer string, the googlePlayInstantParam flag, and two
 * timestamps in seconds. The other five calls each name a failure or a closed connection.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * What ReferrerClient hears from the install referrer service, one call per outcome.
 */
internal interface IReferrerClientListener {
    fun onReferrerServiceUnavailable()

    fun onReferrerSetup(
        installReferrer: String,
        googlePlayInstantParam: Boolean,
        installBeginTimestampSeconds: Long,
        referrerClickTimestampSeconds: Long
    )

    fun onReferrerSetupFail()

    fun onReferrerFeatureNotSupported()

    fun onReferrerServiceDisconnected()

    fun onReferrerServiceConnectionClosed()
}
