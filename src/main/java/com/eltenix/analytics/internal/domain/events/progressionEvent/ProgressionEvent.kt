/*
 * Encodes a finished progression event as one JSON string, using the time taken at construction.
 * The outcome is nested as the JSONObject from ProgressionParameter.toJson, and the spent and
 * earned maps, either of which may be null, go through accumulateMap.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateMap
import org.json.JSONObject

/**
 * A finished progression event (a level, a quest...): how it ended, and the currencies spent and
 * earned in it (currency name to amount).
 */
data class ProgressionEvent(
    val sessionId: Long,
    val level: Int,
    val name: String,
    val parameter: ProgressionParameter,
    val spent: Map<String, Long>?,
    val earned: Map<String, Long>?
) : IEncodable {
    override val code = "pe"
    /**
     * Set when the object is constructed, as in CustomEvent, so equals and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("name", name)
        // Passing the JSONObject rather than its string makes parameter a nested object; passing
        // toJson().toString() would write it as quoted text.
        json.accumulate("parameter", parameter.toJson())
        json.accumulateMap("spent", spent)
        json.accumulateMap("earned", earned)
        return json.toString()
    }
}
