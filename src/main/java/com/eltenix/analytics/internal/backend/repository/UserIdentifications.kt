package com.eltenix.analytics.internal.backend.repository

/**
 * The backend ids of the device; null until the backend has assigned them.
 */
internal data class UserIdentifications(
    val eltenixId: Long? = null,
    val crossPlatformEltenixId: Long? = null,
    val timestamp: Long? = null
)
