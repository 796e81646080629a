/*
 * token is nullable even inside AdvertisingId, so an id result can still carry no token.
 * NotAvailable's message may be null as well.
 */
package com.eltenix.analytics.internal.platform

/**
 * The advertising id the SDK reports with DeviceInfo: an id with its limit-ad-tracking flag, or
 * none (with the reason, when known).
 */
sealed class AdvertisingIdResult {
    data class AdvertisingId(
        val token: String?,
        val isLimitAdTrackingEnabled: Boolean
    ) : AdvertisingIdResult()

    data class NotAvailable(val message: String?) : AdvertisingIdResult()
}
