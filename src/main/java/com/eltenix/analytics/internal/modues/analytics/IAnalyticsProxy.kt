/*
 * Adds what the logic does not declare: initialize, which hands over the logic and the lifecycle
 * repository, and the getters and setters of the custom and proxy URLs.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

/**
 * What the host calls. The custom and proxy URLs work without initialization.
 */
interface IAnalyticsProxy : IAnalytics {
    fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository)

    fun getCustomUrl(value: (String) -> Unit)

    fun getProxyUrl(value: (String) -> Unit)

    fun setCustomUrl(value: String)

    fun setProxyUrl(value: String)
}
