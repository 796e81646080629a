/*
 * Unlike AdvertisingIdResult, a failure here is ExceptionData, which holds only the message and
 * not the exception itself.
 */
package com.eltenix.analytics.internal.platform

/**
 * What the Google advertising id service answered: the id, or the failure message in its place.
 */
sealed class GoogleAdvertisingIdResult {
    data class ExceptionData(val message: String?) : GoogleAdvertisingIdResult()

    data class AdvertisingId(
        val token: String?,
        val isLimitAdTrackingEnabled: Boolean
    ) : GoogleAdvertisingIdResult()
}
