package com.eltenix.analytics.internal.backend.repository

/**
 * What the backend knows of the user, read by BACKEND conditions along their searchPath.
 */
internal data class UserData(
    val data: Map<String, Any> = emptyMap()
)
