/*
 * Stand-in for com.android.installreferrer.api.InstallReferrerStateListener (Google Play Install
 * Referrer library, published only on Google's Maven repository). Only the members the SDK uses.
 */
package com.android.installreferrer.api

interface InstallReferrerStateListener {

    /**
     * Called with one of the [InstallReferrerClient.InstallReferrerResponse] codes.
     */
    fun onInstallReferrerSetupFinished(responseCode: Int)

    fun onInstallReferrerServiceDisconnected()
}
