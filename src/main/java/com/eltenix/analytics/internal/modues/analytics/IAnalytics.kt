/*
 * Declares the analytics calls as one contract that both the proxy and the logic implement, so
 * either can stand behind the same reference. Events and setters return nothing. Four getters
 * return their answer directly. The others pass it to a completion handler, so an implementation
 * may answer after the call has returned: level, device id, account id, SDK version, tracking
 * state and user id.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters

/**
 * The analytics operations, shared by the proxy that the host calls and the logic behind it.
 */
interface IAnalytics {
    fun adImpression(network: String, revenue: Double, placement: String?, unit: String?)

    fun currencyAccrual(currencyName: String, currencyAmount: Int, source: String, accrualType: DTDAccrualType)

    fun currentBalance(balances: Map<String, Long>)

    /**
     * parameters takes values typed as Any, so this signature does not limit which value types are
     * accepted.
     */
    fun customEvent(eventName: String, parameters: Map<String, Any>)

    fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters)

    /**
     * Null when there is no active user.
     */
    fun getActiveUserId(): String?

    /**
     * 1 when user counting is on, 0 otherwise.
     */
    fun getCountingFlag(): Int

    fun getCurrentLevel(completionHandler: (Int) -> Unit)

    fun getCustomEventParamsCount(): Int

    fun getDeviceId(completionHandler: (String) -> Unit)

    fun getObfuscatedAccountId(completionHandler: (String) -> Unit)

    fun getSDKVersion(completionHandler: (String) -> Unit)

    fun getTrackingAvailability(completionHandler: (Boolean) -> Unit)

    fun getUserId(completionHandler: (String) -> Unit)

    /**
     * userId to 1 for the default user and 0 for the others.
     */
    fun getUsersData(): Map<String, Int>

    fun levelUp(level: Int, balances: Map<String, Long>)

    fun referrer(utmData: Map<DTDReferralProperty, String>)

    fun replaceUserId(fromUserId: String, toUserId: String)

    fun sendBufferedEvents()

    fun setCurrentLevel(currentLevel: Int)

    /**
     * The value set here is the one getTrackingAvailability hands back through its handler.
     */
    fun setTrackingAvailability(value: Boolean)

    fun setUserId(newUserId: String)

    fun socialNetworkConnect(socialNetwork: String)

    fun socialNetworkPost(socialNetwork: String, reason: String)

    fun startActivity()

    fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters)

    fun stopActivity()

    fun tutorial(step: Int)

    fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, purchaseAmount: Int, resources: Map<String, Int>)
}
