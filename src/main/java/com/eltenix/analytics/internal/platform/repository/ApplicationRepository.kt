/*
 * Exposes application metadata (install source, package name, engine, SDK and app version codes
 * and names) by reading the matching property of one AndroidApplication on each call; this class
 * keeps no copy and converts nothing.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication

class ApplicationRepository(private val androidApplication: AndroidApplication) : IApplicationRepository {

    override fun getInstallSourceLocation(): String = androidApplication.installSource

    override fun getPackageName(): String = androidApplication.packageName

    override fun getPlatformEngine(): String = androidApplication.platformEngine

    override fun getSdkVersionCode(): Long = androidApplication.sdkVersionCode

    override fun getSdkVersionName(): String = androidApplication.sdkVersionName

    override fun getVersionCode(): Long = androidApplication.versionCode

    override fun getVersionName(): String = androidApplication.versionName
}
