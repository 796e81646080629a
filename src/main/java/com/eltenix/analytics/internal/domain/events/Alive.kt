/*
 * Encodes a keep-alive for one session as code, timestamp and sessionId; the timestamp is the
 * moment the object was built, not the moment getJson runs.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

/**
 * Tells the backend that the session is still running. It is sent at once, outside the buffer.
 */
data class Alive(val sessionId: Long) : IEncodable {
    override val code = "al"
    /**
     * Set when the object is constructed, as in CustomEvent, so equals and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        return json.toString()
    }
}
