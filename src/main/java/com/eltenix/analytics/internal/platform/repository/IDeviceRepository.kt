/*
 * Gives each device fact as a plain value with no failure type: Strings, Ints, a Double for screen
 * inches and an isRooted property. The same facts appear as fields of DeviceConstants and
 * DeviceResolution.
 */
package com.eltenix.analytics.internal.platform.repository

/**
 * Facts about the device, as reported in DeviceInfo.
 */
interface IDeviceRepository {
    fun getAndroidId(): String

    /**
     * One of the [DeviceType] numbers.
     */
    fun getDeviceType(): Int

    fun getDeviceVersionKey(): String

    fun getEltenixUDID(): String

    fun getLanguage(): String

    fun getMacAddress(): String

    fun getManufacturer(): String

    fun getModel(): String

    fun getODIN(): String

    fun getOsKey(): String

    fun getScreenDPI(): Int

    fun getScreenInches(): Double

    /**
     * Longer side first, e.g. "2340x1080".
     */
    fun getScreenResolution(): String

    /**
     * Offset from UTC in seconds.
     */
    fun getTimezoneOffset(): Int

    fun getUserAgent(): String

    val isRooted: Boolean
}
