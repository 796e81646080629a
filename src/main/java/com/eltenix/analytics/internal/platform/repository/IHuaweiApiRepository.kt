/*
 * Answers in one synchronous call that returns the token data directly.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.HuaweiTokenData

interface IHuaweiApiRepository {
    fun getTokenData(): HuaweiTokenData
}
