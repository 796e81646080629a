/*
 * Connects ReferrerClient callbacks to caller-supplied listeners. One shared callback object is
 * passed to the client for both starting and ending a connection. It forwards each event to
 * whichever start or stop listener was stored last, so a new call redirects later events.
 * Exceptions thrown synchronously by the client are caught and reported to the caller's listener
 * as states instead.
 */
package com.eltenix.analytics.internal.platform.repository

import android.os.DeadObjectException
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerClientListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient

internal class PlayServiceRepository(private val referrerClient: ReferrerClient) : IPlayServiceRepository {

    /**
     * Null until the first start call, and replaced by each later one; callbacks arriving while it
     * is null are silently dropped.
     */
    private var installReferrerListener: IInstallReferrerStartConnectionListener? = null
    private var installReferrerStopListener: IInstallReferrerStopConnectionListener? = null

    /**
     * Setup outcomes and disconnection go to the start listener. Only connection-closed goes to
     * the stop listener.
     */
    private val referrerClientListener = object : IReferrerClientListener {
        override fun onReferrerServiceUnavailable() {
            installReferrerListener?.referrerSetupFinished(InstallReferrerState.ServiceUnavailable)
        }

        override fun onReferrerSetup(
            installReferrer: String,
            googlePlayInstantParam: Boolean,
            installBeginTimestampSeconds: Long,
            referrerClickTimestampSeconds: Long
        ) {
            installReferrerListener?.referrerSetupFinished(
                InstallReferrerState.InstallReferrerData(
                    installReferrer,
                    googlePlayInstantParam,
                    installBeginTimestampSeconds,
                    referrerClickTimestampSeconds
                )
            )
        }

        override fun onReferrerSetupFail() {
            installReferrerListener?.referrerSetupFinished(InstallReferrerState.ReceiveStateFail)
        }

        override fun onReferrerFeatureNotSupported() {
            installReferrerListener?.referrerSetupFinished(InstallReferrerState.FeatureNotSupported)
        }

        override fun onReferrerServiceDisconnected() {
            installReferrerListener?.referrerServiceDisconnected()

        }

        override fun onReferrerServiceConnectionClosed() {
            installReferrerStopListener?.referrerConnectionClosed()
        }
    }

    override fun startInstallReferrerConnection(
        installReferrerListener: IInstallReferrerStartConnectionListener
    ) {
        try {
            // The listener is stored before the connection starts, so a callback fired during
            // startConnection already finds it.
            this.installReferrerListener = installReferrerListener
            referrerClient.startConnection(referrerClientListener)
        } catch (e: SecurityException) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.SecurityException)
        } catch (e: NoClassDefFoundError) {
            // NoClassDefFoundError is an Error, not an Exception, so without this catch it would
            // escape the final Exception branch.
            installReferrerListener.referrerSetupFinished(InstallReferrerState.NoInstallReferrerImplementation)
        } catch (e: DeadObjectException) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.DeadObjectException)
        } catch (e: Exception) {
            // Any other exception is reported as FeatureNotSupported, the same state the client
            // callback uses.
            installReferrerListener.referrerSetupFinished(InstallReferrerState.FeatureNotSupported)
        }
    }

    override fun stopInstallReferrerConnection(
        installReferrerListener: IInstallReferrerStopConnectionListener
    ) {
        try {
            this.installReferrerStopListener = installReferrerListener
            // A missing class is reported as referrerServiceNoDefinition. A dead binder and any
            // other exception both become referrerObjectNotExist.
            referrerClient.endConnection(referrerClientListener)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.referrerServiceNoDefinition()
        } catch (e: DeadObjectException) {
            installReferrerListener.referrerObjectNotExist()
        } catch (e: Exception) {
            installReferrerListener.referrerObjectNotExist()
        }
    }
}
