/*
 * Stand-in for the token type of com.eltenix.huawei.Huawei (Huawei Mobile Services, not available
 * here): the id, the limit-ad-tracking flag, and the failure when there is no id.
 */
package com.eltenix.huawei

class HuaweiToken(
    val tokenId: String?,
    val isLimitAdTrackingEnabled: Boolean,
    val exception: Throwable?
)
