/*
 * Device categories and the integer codes that getDeviceType returns.
 */
package com.eltenix.analytics.internal.platform.repository

enum class DeviceType(val type: Int) {
    UNKNOWN(0),
    PHONE(1),
    TABLET(2),
    DESKTOP(3),
    WATCH(4),
    TV(5),
    SIMULATOR(6)
}
