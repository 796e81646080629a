package com.eltenix.analytics.internal.platform

/**
 * What the Huawei advertising id service answered. tokenId is null when there is no id, and
 * exception then says why; it is carried here, not thrown.
 */
data class HuaweiTokenData(
    val tokenId: String?,
    val isLimitAdTrackingEnabled: Boolean,
    val exception: Throwable?
)
