/*
 * Encodes the balance of every currency together with the session and the current level; getJson
 * builds a new JSONObject on each call.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

/**
 * The balance of each currency, sent once per session and user.
 */
data class CurrentBalance(
    val sessionId: Long,
    val balances: Map<String, Long>,
    val level: Int
) : IEncodable {
    override val code = "cb"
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
        // An empty balances map drops the balances key, so a user with no currencies sends only
        // code, timestamp, level and sessionId.
        json.accumulateMap("balances", balances)
        return json.toString()
    }
}
