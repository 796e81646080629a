/*
 * Reports this app's install source, package name, version code and version name, plus fixed
 * engine and SDK identifiers. Each getter queries the context's package manager again on every
 * access, with no caching. Each one picks the platform call that matches the running API level. A
 * null result, or a failed version lookup, falls back to the companion defaults of an empty string
 * or zero.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints

class AndroidApplication(private val context: Context) {

    private val packageManger: PackageManager get() = context.packageManager

    // Package that initiated the install, or empty if unknown
    val installSource: String
        get() {
            // API 30 (R) and later report the initiating package from the install source info,
            // while older releases use the deprecated installer-package query, which can return
            // null.
            val installSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val installSourceInfo = packageManger.getInstallSourceInfo(context.packageName)
                installSourceInfo.initiatingPackageName
            } else {
                @Suppress("DEPRECATION") packageManger.getInstallerPackageName(context.packageName)
            }
            return installSource ?: DEFAULT_INSTALL_SOURCE
        }

    val packageName: String get() = context.packageName

    val versionCode: Long
        get() = try {
            val packageInfo = packageManger.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 (P); before that the int versionCode is widened,
            // so for example 42 becomes 42L.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
            // A NameNotFoundException for this package yields 0 instead of propagating to the
            // caller.
            DEFAULT_VERSION_CODE
        }

    val versionName: String
        get() = try {
            // A null versionName, a missing package or an IllegalStateException all produce the
            // empty default.
            packageManger.getPackageInfo(context.packageName, 0).versionName ?: DEFAULT_VERSION_NAME
        } catch (ignored: PackageManager.NameNotFoundException) {
            DEFAULT_VERSION_NAME
        } catch (ignored: IllegalStateException) {
            DEFAULT_VERSION_NAME
        }

    val platformEngine: String get() = "Unity"

    val sdkVersionName: String get() = SdkConstraints.sdkVersion

    val sdkVersionCode: Long get() = 1

    companion object {
        private const val DEFAULT_INSTALL_SOURCE = ""
        private const val DEFAULT_VERSION_NAME = ""
        private const val DEFAULT_VERSION_CODE = 0L
    }
}
