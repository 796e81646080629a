/*
 * The backend calls the SDK makes. Each takes the app id and a BackendMessage and reports its
 * outcome through its return type.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig

/**
 * Each call runs on the calling thread and never throws: a failure comes back as its error value.
 */
internal interface IBackendRepository {
    fun sendAnalytics(appId: String, message: BackendMessage, reportUuid: String): AnalyticsReport

    /**
     * Gives SummaryBackendData or one of the BackendUserData failures.
     */
    fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData

    fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse

    fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer

    /**
     * Gives a RemoteConfig, or RemoteConfigErr when none could be had.
     */
    fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass

    fun requestConfig(appId: String, message: BackendMessage): BackendConfig
}
