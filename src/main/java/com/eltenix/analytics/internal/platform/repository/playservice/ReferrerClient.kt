/*
 * Wraps the Play install referrer client. startConnection opens the service connection and turns
 * its setup result into a call on the given IReferrerClientListener, and endConnection closes the
 * connection and reports the close. Each library callback is passed to QueueManager.runIncoming
 * before the listener sees it. The underlying client is built lazily on first use by either method
 * and shared by both.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class ReferrerClient(private val context: Context) {

    /**
     * Built without synchronization on first access, so first use must not race across threads;
     * calling endConnection alone also creates it.
     */
    private val installReferrerClient by lazy(LazyThreadSafetyMode.NONE) {
        InstallReferrerClient
            .newBuilder(context)
            .build()
    }

    fun endConnection(referrerListener: IReferrerClientListener){
        // The connection is ended only when the client reports ready, but the listener is told it
        // closed in every case, even before any start.
        if(installReferrerClient.isReady) installReferrerClient.endConnection()
        referrerListener.onReferrerServiceConnectionClosed()
    }

    fun startConnection(referrerListener: IReferrerClientListener){
        installReferrerClient.startConnection(object : InstallReferrerStateListener{
            override fun onInstallReferrerServiceDisconnected() {
                QueueManager.runIncoming{
                    referrerListener.onReferrerServiceDisconnected()
                }
            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                QueueManager.runIncoming {
                    // Only OK, SERVICE_UNAVAILABLE and FEATURE_NOT_SUPPORTED are matched; any
                    // other response code leaves the listener uncalled.
                    when(responseCode){
                        InstallReferrerClient.InstallReferrerResponse.OK->try {
                            val response = installReferrerClient.installReferrer
                            // A null response is reported as a setup failure; otherwise the four
                            // fields are copied into locals before the listener call is passed to
                            // runIncoming again.
                            if (response != null) {
                                val installReferrer       = response.installReferrer
                                val googlePlayInstantParam= response.googlePlayInstantParam
                                val installBeginTimeStamp = response.installBeginTimestampSeconds
                                val referrerClickTimeStamp= response.referrerClickTimestampSeconds
                                QueueManager.runIncoming {
                                    referrerListener.onReferrerSetup(installReferrer,googlePlayInstantParam,installBeginTimeStamp,referrerClickTimeStamp)
                                }
                            } else {
                                QueueManager.runIncoming {
                                    referrerListener.onReferrerSetupFail()
                                }
                            }
                        }catch (t:Throwable){
                            // Any Throwable from reading the referrer details is reported as
                            // service unavailable instead of propagating.
                            QueueManager.runIncoming {
                                referrerListener.onReferrerServiceUnavailable()
                            }
                        }
                        // This try guards only the runIncoming call; if that throws, the same
                        // unavailable callback is dispatched the same way.
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE->try {
                            QueueManager.runIncoming {
                                referrerListener.onReferrerServiceUnavailable()
                            }
                        }catch (t:Throwable){
                            QueueManager.runIncoming {
                                referrerListener.onReferrerServiceUnavailable()
                            }
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED->try {
                            QueueManager.runIncoming {
                                referrerListener.onReferrerFeatureNotSupported()
                            }
                        }catch (t:Throwable){
                            QueueManager.runIncoming {
                                referrerListener.onReferrerServiceUnavailable()
                            }
                        }
                    }
                }
            }
        })
    }
}
