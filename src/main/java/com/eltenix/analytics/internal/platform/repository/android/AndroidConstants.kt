/*
 * Reports device facts taken from android.os.Build, the default time zone and a root check. Each
 * getter recomputes its value on access.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.os.Build
import com.eltenix.analytics.internal.platform.repository.utils.Root
import java.util.Date
import java.util.TimeZone

class AndroidConstants {

    val deviceVersionKey: String get() = Build.VERSION.RELEASE

    val manufacturer: String get() = Build.MANUFACTURER

    val model: String get() = Build.MODEL

    // Current offset from UTC in seconds
    val timezoneOffset: Int
        get() {
            // getOffset includes daylight saving at this instant, and the integer division
            // truncates, so for example 19,800,000 ms becomes 19800 seconds.
            return TimeZone.getDefault().getOffset(Date().time) / MILLISECONDS
        }

    val isRooted: Boolean
        get() {
            return Root.isDeviceRooted()
        }

    companion object {

        private const val MILLISECONDS = 1000
    }
}
