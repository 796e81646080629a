/*
 * Stand-in for com.android.installreferrer.api.InstallReferrerClient (Google Play Install Referrer
 * library, published only on Google's Maven repository). It stands for the app store's referrer
 * service: there is no app store here, so startConnection answers FEATURE_NOT_SUPPORTED, unless a
 * test has set referrer details with [InstallReferrerClient.setTestReferrerDetails]; then it
 * answers OK and [installReferrer] returns them. Only the members the SDK calls are here.
 */
package com.android.installreferrer.api

import android.content.Context

class InstallReferrerClient private constructor() {

    /**
     * True between a startConnection answered OK and endConnection.
     */
    @Volatile
    var isReady: Boolean = false
        private set

    /**
     * The details a test has set, or null when the service has none to give.
     */
    val installReferrer: ReferrerDetails?
        get() = testReferrerDetails

    /**
     * Answers at once, on the caller's thread.
     */
    fun startConnection(listener: InstallReferrerStateListener) {
        // installReferrer here gives the test details even when not connected, while the real
        // client's getInstallReferrer throws IllegalStateException.
        if (testReferrerDetails != null) {
            isReady = true
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
        } else {
            isReady = false
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * The response codes, with the values of the real library.
     */
    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
        const val FEATURE_NOT_SUPPORTED = 2
    }

    class Builder internal constructor() {
        fun build(): InstallReferrerClient = InstallReferrerClient()
    }

    companion object {

        @Volatile
        private var testReferrerDetails: ReferrerDetails? = null

        /**
         * The context is ignored here; the real builder needs it to bind the store's service.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun newBuilder(context: Context): Builder = Builder()

        /**
         * For tests: the referrer the service gives from now on; null again means none.
         */
        @JvmStatic
        fun setTestReferrerDetails(details: ReferrerDetails?) {
            testReferrerDetails = details
        }
    }
}
