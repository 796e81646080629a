/*
 * Joins IAnalytics and ILogicBroadcaster and adds a start sequence (apply a configuration, prepare
 * callbacks, try to start) plus two getters whose callbacks may be absent, so callers must handle
 * null.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.modues.observers.ILogicBroadcaster

/**
 * The analytics logic: the operations the proxy forwards, the start sequence Core runs, and the
 * callbacks the analytics observer attaches.
 */
interface IAnalyticLogic : IAnalytics, ILogicBroadcaster {
    fun applyAnalyticsConfiguration(validConfiguration: DTDAnalyticsConfiguration)

    fun prepareCallBacks()

    fun tryStartSDK()

    fun getOnBackendIdentifiersUpdate(): ((Long) -> Unit)?

    fun getUserCounting(): ((Boolean) -> Unit)?
}
