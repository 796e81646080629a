package com.eltenix.analytics.internal.domain.events.abTests

/**
 * What the device and the app know of the user, for the audience conditions. country comes from
 * the backend's user properties and is null until it has sent one; currentLevel is null when the
 * level is unknown.
 */
data class AudienceLocalData(
    val screenInches: Double,
    val country: String?,
    val language: String,
    val currentLevel: Int?
)
