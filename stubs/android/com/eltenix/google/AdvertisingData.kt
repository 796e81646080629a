/*
 * Stand-in for com.eltenix.google.AdvertisingData, the result type of the Google advertising id
 * library (not available here). Exactly the two kinds the SDK matches on.
 */
package com.eltenix.google

sealed class AdvertisingData {
    data class ExceptionData(val message: String?) : AdvertisingData()

    data class GoogleAdvertisingId(
        val token: String?,
        val isLimitAdTrackingEnabled: Boolean
    ) : AdvertisingData()
}
