/*
 * Encodes a social network post as one JSON string, with the fields of SocialConnect plus
 * postType. Nothing is checked here: strings, empty ones included, are written as given, and a
 * null progression list is handed to accumulateList. The timestamp comes from the caller, so equal
 * objects give the same text.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import org.json.JSONObject

/**
 * The user posted to a social network; postType is the reason the host gives. The timestamp is the
 * session id.
 */
data class SocialPost(
    val userLevel: Int,
    val timestamp: Long,
    val socialNetwork: String,
    val postType: String,
    val userProgressionEvents: List<String>?
) : IEncodable {
    override val code = "sp"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("userLevel", userLevel)
        json.accumulate("socialNetwork", socialNetwork)
        json.accumulate("postType", postType)
        json.accumulateList("userProgressionEvents", userProgressionEvents)
        return json.toString()
    }
}
