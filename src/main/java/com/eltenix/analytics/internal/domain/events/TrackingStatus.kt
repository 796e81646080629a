/*
 * Encodes the user's tracking choice as code, timestamp and isTrackingAllowed. Calling copy() runs
 * the initializer again, so the copy gets a new timestamp.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

/**
 * Tracking was switched on or off. It carries no session, since none may be running.
 */
data class TrackingStatus(val isTrackingAllowed: Boolean) : IEncodable {
    override val code = "ts"
    /**
     * Set when the object is constructed, as in CustomEvent, so equals and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("isTrackingAllowed", isTrackingAllowed)
        return json.toString()
    }
}
