/*
 * Repackages the id, limit-ad-tracking flag and exception of the Huawei token into
 * HuaweiTokenData, using one Huawei instance per repository.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.HuaweiTokenData
import com.eltenix.huawei.Huawei

class HuaweiApiRepository(val context: Context) : IHuaweiApiRepository {

    private val huawei = Huawei(context)

    override fun getTokenData(): HuaweiTokenData {
        huawei.token.apply {
            return HuaweiTokenData(tokenId, isLimitAdTrackingEnabled, exception)
        }
    }

}
