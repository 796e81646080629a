/*
 * Stand-in for com.eltenix.huawei.Huawei, the Huawei advertising id (OAID) library (Huawei Mobile
 * Services, not available here). Its token says that no id is available, unless a test has set
 * one with [Huawei.setTestToken].
 */
package com.eltenix.huawei

import android.content.Context

@Suppress("UNUSED_PARAMETER")
class Huawei(context: Context) {

    val token: HuaweiToken
        get() = testToken ?: HuaweiToken(
            tokenId = null,
            isLimitAdTrackingEnabled = true,
            exception = IllegalStateException(NOT_AVAILABLE)
        )

    companion object {
        private const val NOT_AVAILABLE = "Huawei advertising id is not available"

        @Volatile
        private var testToken: HuaweiToken? = null

        /**
         * For tests: the id answered from now on; null again means not available.
         */
        @JvmStatic
        fun setTestToken(tokenId: String?, isLimitAdTrackingEnabled: Boolean) {
            testToken = tokenId?.let { HuaweiToken(it, isLimitAdTrackingEnabled, null) }
        }
    }
}
