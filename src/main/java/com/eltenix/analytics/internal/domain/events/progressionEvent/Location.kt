package com.eltenix.analytics.internal.domain.events.progressionEvent

/**
 * A started progression event, kept until it is finished. timestamp is the start time in ms; a
 * finish without a duration derives it from there.
 */
data class Location(
    val name: String,
    val source: String?,
    val difficulty: Int?
) {
    /**
     * Set when the object is constructed, so equals and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()
}
