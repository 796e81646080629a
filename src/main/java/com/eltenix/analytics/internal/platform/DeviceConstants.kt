package com.eltenix.analytics.internal.platform

/**
 * Facts of the device that do not change while the app runs. osKey is "Android"; odin is the
 * device's instance id.
 */
internal data class DeviceConstants(
    val deviceVersionKey: String,
    val osKey: String,
    val manufacturer: String,
    val model: String,
    val timezoneOffset: Int,
    val isRooted: Boolean,
    val userAgent: String,
    val deviceType: Int,
    val androidId: String,
    val odin: String,
    val language: String
)
