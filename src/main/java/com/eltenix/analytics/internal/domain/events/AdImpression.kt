/*
 * Builds the JSON of one ad impression for the event buffer. getJson writes the fixed fields
 * first, then adds placement, unit and inProgress only when they hold a value.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

/**
 * One shown ad and the revenue it brought. source names who reports the impression ("sdk").
 */
data class AdImpression(
    val sessionId: Long,
    val network: String,
    val revenue: Double,
    val source: String,
    val placement: String?,
    val unit: String?,
    val inProgress: List<String>?
) : IEncodable {
    override val code = "adrv"
    /**
     * Set when the object is constructed, as in CustomEvent, so equals and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("network", network)
        // A NaN or infinite revenue makes accumulate throw JSONException, so getJson fails instead
        // of writing the impression.
        json.accumulate("revenue", revenue)
        json.accumulate("source", source)
        json.accumulateOptional("placement", placement)
        json.accumulateOptional("unit", unit)
        json.accumulateList("inProgress", inProgress)
        return json.toString()
    }
}
