/*
 * Stand-in for com.eltenix.google.GoogleAdvertising, the Google advertising id library (Google
 * Play services, not available here). It answers that no advertising id is available, unless a
 * test has set one with [GoogleAdvertising.setTestAdvertisingId].
 */
package com.eltenix.google

import android.content.Context

@Suppress("UNUSED_PARAMETER")
class GoogleAdvertising(context: Context) {

    val advertisingId: AdvertisingData
        get() = testAdvertisingId ?: AdvertisingData.ExceptionData(NOT_AVAILABLE)

    companion object {
        private const val NOT_AVAILABLE = "Google advertising id is not available"

        @Volatile
        private var testAdvertisingId: AdvertisingData.GoogleAdvertisingId? = null

        /**
         * For tests: the id answered from now on; null again means not available.
         */
        @JvmStatic
        fun setTestAdvertisingId(advertisingId: AdvertisingData.GoogleAdvertisingId?) {
            testAdvertisingId = advertisingId
        }
    }
}
