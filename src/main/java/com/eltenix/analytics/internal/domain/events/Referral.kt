/*
 * Encodes where a session's install came from. Only code and timestamp are always present, and
 * each of the six text fields is written only when it is non-null.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

/**
 * Where the install came from: either the install referrer as read from the store, or the utm
 * values the host gives (source, campaign name, content, medium, term). The timestamp is the
 * session id.
 */
data class Referral(
    val timestamp: Long,
    val source: String? = null,
    val referrer: String? = null,
    val name: String? = null,
    val content: String? = null,
    val medium: String? = null,
    val term: String? = null
) : IEncodable {
    override val code = "rf"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        // Only null is skipped: an empty string is not null, so it is still written as an empty
        // value, and a blank source still produces the key.
        json.accumulateOptional("source", source)
        json.accumulateOptional("referrer", referrer)
        json.accumulateOptional("name", name)
        json.accumulateOptional("content", content)
        json.accumulateOptional("medium", medium)
        json.accumulateOptional("term", term)
        return json.toString()
    }
}
