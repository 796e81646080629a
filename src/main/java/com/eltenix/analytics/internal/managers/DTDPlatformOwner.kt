/*
 * Lists the three service owners the SDK tells apart on a device.
 */
package com.eltenix.analytics.internal.managers

/**
 * Whose services the device has. Device ids are attached to DeviceInfo unless it is Other.
 */
enum class DTDPlatformOwner {
    Google,
    Huawei,
    Other
}
