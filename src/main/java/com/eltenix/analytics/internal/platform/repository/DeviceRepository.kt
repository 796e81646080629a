/*
 * Gathers device facts for analytics from three sources: ElteNixUdid supplies the custom
 * identifier, AndroidConstants supplies manufacturer, model, timezone offset and root status, and
 * AndroidContextAPI supplies the remaining identifiers and the screen metrics. Most getters pass a
 * value straight through. The screen getters compute DPI, diagonal inches and an
 * orientation-independent resolution. getDeviceType checks platform flags first and falls back to
 * the screen diagonal.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.android.Resolution
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

internal class DeviceRepository(
    private val androidConstants: AndroidConstants,
    private val androidContextAPI: AndroidContextAPI,
    private val elteNixUdid: ElteNixUdid
) : IDeviceRepository {

    override fun getAndroidId(): String {
        return androidContextAPI.androidId
    }

    /**
     * The first matching flag wins, so a simulator is always SIMULATOR. A device with a
     * hinge-angle sensor is PHONE whatever its screen size. The diagonal decides only when no flag
     * matches.
     */
    override fun getDeviceType(): Int {
        val deviceType = when {
            androidContextAPI.isSimulator -> DeviceType.SIMULATOR
            androidContextAPI.isWatch -> DeviceType.WATCH
            androidContextAPI.hasSensorHingeAngle() -> DeviceType.PHONE
            androidContextAPI.isTV -> DeviceType.TV
            else -> deviceByScreen()
        }
        return deviceType.type
    }

    override fun getDeviceVersionKey(): String = androidConstants.deviceVersionKey

    override fun getEltenixUDID(): String = elteNixUdid.getCustomUDID()

    override fun getLanguage(): String {
        return androidContextAPI.locale
    }

    override fun getMacAddress(): String {
        return androidContextAPI.getMacAddress()
    }

    override fun getManufacturer(): String = androidConstants.manufacturer

    override fun getModel(): String {
        return androidConstants.model
    }

    override fun getODIN(): String {
        return androidContextAPI.getODIN()
    }

    override fun getOsKey(): String = ANDROID_OS_KEY

    override fun getScreenDPI(): Int {
        // metricsDensity scales the 160 dpi baseline, and the result is truncated: 2.75 gives 440,
        // and 1.33 gives 212.8, which becomes 212.
        return (androidContextAPI.metricsDensity * DEFAULT_DENSITY).toInt()
    }

    /**
     * Each side in pixels divided by its pixels-per-inch gives inches, and Pythagoras gives the
     * diagonal. For example, 1080 and 2340 px at 400 dpi give 2.7 and 5.85, so about 6.44.
     */
    override fun getScreenInches(): Double {
        val displayResolution = androidContextAPI.windowServiceScreenResolution
        val x = (displayResolution.x / androidContextAPI.metricsXDPI).toDouble()
        val y = (displayResolution.y / androidContextAPI.metricsYDPI).toDouble()
        return round(sqrt(x.pow(2.0) + y.pow(2.0)))
    }

    override fun getScreenResolution(): String {
        val screenResolution = androidContextAPI.windowServiceScreenResolution
        // The larger side goes first, so the string does not change with rotation: 1080 by 2340
        // becomes "2340x1080".
        val resolution =
            Resolution(max(screenResolution.x, screenResolution.y), min(screenResolution.x, screenResolution.y))
        return resolution.x.toString() + "x" + resolution.y.toString()
    }

    override fun getTimezoneOffset(): Int {
        return androidConstants.timezoneOffset
    }

    override fun getUserAgent(): String {
        return androidContextAPI.userAgent
    }

    override val isRooted: Boolean
            get() = androidConstants.isRooted

    /**
     * Each range includes its upper bound: exactly 2.0 is WATCH, 7.0 is PHONE and 20.0 is TABLET,
     * while anything above 20 is TV. Only exactly 0.0 gives UNKNOWN.
     */
    private fun deviceByScreen(): DeviceType {
        val inches = getScreenInches()
        return when {
            inches == 0.0 -> {
                DeviceType.UNKNOWN
            }
            inches > 0.0 && inches <= 2.0 -> {
                DeviceType.WATCH
            }
            inches > 2.0 && inches <= 7.0 -> {
                DeviceType.PHONE
            }
            inches > 7.0 && inches <= 20.0 -> {
                DeviceType.TABLET
            }
            else -> {
                DeviceType.TV
            }
        }
    }

    /**
     * Keeps two decimals by scaling by 100 and rounding to the nearest Long: 6.4431 becomes 644,
     * then 6.44.
     */
    private fun round(value: Double): Double {
        val scale = 10.0.pow(2)
        return (value * scale).roundToLong() / scale
    }

    companion object {
        private const val DEFAULT_DENSITY = 160f
        private const val ANDROID_OS_KEY = "Android"
    }
}
