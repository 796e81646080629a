/*
 * Encodes the end of a session as one JSON string. The timestamp is the id of the session that
 * ended rather than the time of encoding, and length is a Long count of seconds. Every field comes
 * from the constructor, so equal objects give the same text.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import org.json.JSONObject

/**
 * A session ended after length seconds in the foreground. The timestamp is the ending session's
 * id.
 */
data class UserEngagement(
    val timestamp: Long,
    val userLevel: Int,
    val length: Long,
    val userProgressionEvents: List<String>?
) : IEncodable {
    override val code = "ue"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("userLevel", userLevel)
        json.accumulate("length", length)
        json.accumulateList("userProgressionEvents", userProgressionEvents)
        return json.toString()
    }
}
