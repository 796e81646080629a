/*
 * Declares fetching of the SDK config and the backend user ids; the receive methods return
 * nothing, so results reach callers only through the two callbacks.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry

/**
 * Requests the SDK config and the backend ids, and passes the answers to the callbacks.
 */
internal interface IAnalyticsConfigService {
    fun setOnSdkConfigUpdate(callback: (ConfigEntry) -> Unit)

    fun setOnIdentifiersUpdate(callback: ((Long) -> Unit)?)

    fun receiveAnalyticsConfig()

    fun receiveUserBackendIds()

    fun invalidateUserBackendIds()
}
