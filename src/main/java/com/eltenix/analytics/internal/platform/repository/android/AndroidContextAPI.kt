/*
 * Reads device facts from the Context, the Build fields, system properties and the network
 * interfaces. Nothing is cached: every property is a getter, so a read after a locale or
 * orientation change gives the new value. The screen size, MAC address and ODIN reads catch any
 * Throwable and fall back to (0, 0) or an empty string.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale

/**
 * Device facts read through the Context; each value is read again on every access.
 */
class AndroidContextAPI(private val context: Context) {

    /**
     * Settings.Secure.ANDROID_ID, or empty if there is none.
     */
    val androidId: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * True when the Build fields name one of the usual emulators (the SDK's emulator images,
     * Genymotion, VirtualBox).
     */
    val isSimulator: Boolean
        get() = Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            Build.PRODUCT == "google_sdk" ||
            Build.PRODUCT.startsWith("sdk_") ||
            Build.HARDWARE == "goldfish" ||
            Build.HARDWARE == "ranchu" ||
            Build.HARDWARE == "vbox86"

    /**
     * This and isTV read the current UI mode type on each access. Without a UiModeManager the type
     * is undefined, so both are false.
     */
    val isWatch: Boolean
        get() = uiModeType() == Configuration.UI_MODE_TYPE_WATCH

    val isTV: Boolean
        get() = uiModeType() == Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * The language code of the default locale, e.g. "en".
     */
    val locale: String
        get() = Locale.getDefault().language

    /**
     * Scale factor over the 160 dpi baseline, e.g. 2.625 for 420 dpi.
     */
    val metricsDensity: Float
        get() = context.resources.displayMetrics.density

    /**
     * Exact physical pixels per inch along X, e.g. 1080 px at 400 dpi spans 2.7 inches.
     */
    val metricsXDPI: Float
        get() = context.resources.displayMetrics.xdpi

    val metricsYDPI: Float
        get() = context.resources.displayMetrics.ydpi

    /**
     * The whole screen in pixels as the WindowManager gives it, in the current orientation;
     * Resolution(0, 0) if it cannot be read.
     */
    val windowServiceScreenResolution: Resolution
        get() = try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // maximumWindowMetrics exists from Android 11 (API 30). Earlier versions use the
            // deprecated getRealSize, which also counts the system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = windowManager.maximumWindowMetrics.bounds
                Resolution(bounds.width(), bounds.height())
            } else {
                val size = Point()
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealSize(size)
                Resolution(size.x, size.y)
            }
        } catch (t: Throwable) {
            // Any Throwable gives (0, 0), e.g. a null or wrong service that fails the cast.
            Resolution(0, 0)
        }

    /**
     * The system's HTTP user agent, or empty if it is not set.
     */
    val userAgent: String
        get() = System.getProperty("http.agent") ?: ""

    /**
     * Foldables report a hinge angle sensor (the feature exists from Android 11).
     */
    fun hasSensorHingeAngle(): Boolean {
        // The version check comes first and && stops there on older systems, so the hinge feature
        // is only queried from Android 11 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
    }

    /**
     * The Wi-Fi interface's hardware address as "aa:bb:cc:dd:ee:ff", read from the network
     * interfaces without extra permissions; empty when the system does not give it (Android 11
     * and later never do).
     */
    fun getMacAddress(): String {
        return try {
            // A null interface list or a missing interface leaves address null. The interface name
            // is matched ignoring case.
            val address = NetworkInterface.getNetworkInterfaces()
                ?.toList()
                ?.firstOrNull { it.name.equals(WIFI_INTERFACE, ignoreCase = true) }
                ?.hardwareAddress
            // Each byte becomes two lower-case hex digits, e.g. bytes 0x0A and 0xFF give "0a:ff".
            // A missing hardware address gives an empty string.
            address?.joinToString(":") { String.format(Locale.US, "%02x", it) } ?: ""
        } catch (t: Throwable) {
            ""
        }
    }

    /**
     * ODIN-1: the SHA-1 of the Android id as lower-case hex; empty without an Android id.
     */
    fun getODIN(): String {
        val id = androidId
        if (id.isEmpty()) return ""
        return try {
            // Hashes the ISO-8859-1 bytes of the id. The 20-byte digest gives 40 hex digits.
            MessageDigest.getInstance("SHA-1")
                .digest(id.toByteArray(Charsets.ISO_8859_1))
                .joinToString("") { String.format(Locale.US, "%02x", it) }
        } catch (t: Throwable) {
            ""
        }
    }

    private fun uiModeType(): Int {
        // A safe cast, so a missing or unexpected service gives the undefined type instead of an
        // exception.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType ?: Configuration.UI_MODE_TYPE_UNDEFINED
    }

    companion object {
        private const val WIFI_INTERFACE = "wlan0"
    }
}
