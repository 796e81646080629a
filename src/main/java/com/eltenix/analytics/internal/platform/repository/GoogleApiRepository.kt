/*
 * Fetches the advertising ID through a GoogleAdvertising built fresh on each call. An exception
 * message becomes ExceptionData, and a token with its limit-ad-tracking flag becomes
 * AdvertisingId.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising

class GoogleApiRepository(private val context: Context) : IGoogleApiRepository {

    override fun getAdvertisingId(): GoogleAdvertisingIdResult {
        // This when expression has no else branch, so it must cover every subtype of
        // AdvertisingData; a new subtype needs its own branch here.
        return when(val advertisingIdResult = GoogleAdvertising(context).advertisingId) {
            is AdvertisingData.ExceptionData -> GoogleAdvertisingIdResult.ExceptionData(advertisingIdResult.message)
            is AdvertisingData.GoogleAdvertisingId -> {
                GoogleAdvertisingIdResult.AdvertisingId(
                    advertisingIdResult.token,
                    advertisingIdResult.isLimitAdTrackingEnabled
                )
            }
        }
    }
}
