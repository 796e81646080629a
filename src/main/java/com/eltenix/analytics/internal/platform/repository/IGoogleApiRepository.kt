/*
 * Looks up the advertising id. A failure comes back inside the result rather than as an exception.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult

interface IGoogleApiRepository {
    fun getAdvertisingId(): GoogleAdvertisingIdResult
}
