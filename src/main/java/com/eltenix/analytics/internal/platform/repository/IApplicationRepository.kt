/*
 * Versions come in two forms, a Long code and a String name, for the host app and for the SDK
 * alike.
 */
package com.eltenix.analytics.internal.platform.repository

/**
 * Facts about the host application and this SDK.
 */
interface IApplicationRepository {
    fun getInstallSourceLocation(): String

    fun getPackageName(): String

    fun getPlatformEngine(): String

    fun getSdkVersionCode(): Long

    fun getSdkVersionName(): String

    fun getVersionCode(): Long

    fun getVersionName(): String
}
