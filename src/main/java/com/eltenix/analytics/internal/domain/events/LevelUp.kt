/*
 * Encodes a level up with its balances, and with the spent, earned and bought maps when they are
 * present. spent, earned and bought are vars, so a caller can fill them after construction and
 * before calling getJson.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

/**
 * The user reached level. The timestamp is the session id. spent, earned and bought (currency
 * name to amount on the level left) are set only for a one-step level up.
 */
data class LevelUp(
    val level: Int,
    val timestamp: Long,
    val balances: Map<String, Long>,
    var spent: Map<String, Long>? = null,
    var earned: Map<String, Long>? = null,
    var bought: Map<String, Long>? = null,
    val userProgressionEvents: List<String>?
) : IEncodable {
    override val code = "lu"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulateMap("balances", balances)
        // A null or empty map is left out, so a level up of more than one step sends no spent,
        // earned or bought keys.
        json.accumulateMap("spent", spent)
        json.accumulateMap("earned", earned)
        json.accumulateMap("bought", bought)
        json.accumulateList("userProgressionEvents", userProgressionEvents)
        return json.toString()
    }
}
