/*
 * Encodes a social network connection as one JSON string. As for the other session-stamped events,
 * the timestamp is passed in, so equal objects give the same text. socialNetwork is written as
 * given, with no check of its value, and the progression list may be null.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import org.json.JSONObject

/**
 * The user connected a social network. The timestamp is the session id.
 */
data class SocialConnect(
    val userLevel: Int,
    val timestamp: Long,
    val socialNetwork: String,
    val userProgressionEvents: List<String>?
) : IEncodable {
    override val code = "sc"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("userLevel", userLevel)
        json.accumulate("socialNetwork", socialNetwork)
        json.accumulateList("userProgressionEvents", userProgressionEvents)
        return json.toString()
    }
}
