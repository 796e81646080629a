/*
 * Stand-in for com.eltenix.huawei.Huawei, the Huawei advertising id (OAID) library (Huawei Mobile
 * Services, not available here). Its token always says that no id is available.
 */
package com.eltenix.huawei

import android.content.Context

@Suppress("UNUSED_PARAMETER")
class Huawei(context: Context) {

    val token: HuaweiToken
        get() = HuaweiToken(
            tokenId = null,
            isLimitAdTrackingEnabled = true,
            exception = IllegalStateException(NOT_AVAILABLE)
        )

    companion object {
        private const val NOT_AVAILABLE = "Huawei advertising id is not available"
    }
}
