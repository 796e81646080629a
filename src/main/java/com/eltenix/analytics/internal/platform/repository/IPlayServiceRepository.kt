/*
 * Start and stop each take their own listener type. The start side hears the setup state or a
 * disconnect. The stop side hears closed, not defined or missing object.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener

/**
 * The install referrer of the app store: start reports the referrer (or why there is none) to
 * the start listener, stop reports the closed connection to the stop listener.
 */
internal interface IPlayServiceRepository {
    fun startInstallReferrerConnection(installReferrerListener: IInstallReferrerStartConnectionListener)

    fun stopInstallReferrerConnection(installReferrerListener: IInstallReferrerStopConnectionListener)
}
