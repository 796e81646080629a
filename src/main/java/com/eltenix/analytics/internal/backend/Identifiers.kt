package com.eltenix.analytics.internal.backend

/**
 * The ids sent as headers with every request. Only deviceId is always present.
 */
data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String? = null,
    val userId: String? = null,
    val previousUserId: String? = null,
    val eltenixId: Long? = null,
    val crossPlatformEltenixId: Long? = null,
    val eltenixIdTimestamp: Long? = null,
    val platformKey: String? = null
)
