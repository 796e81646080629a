/*
 * Encodes a session start as one JSON string. appVersion and sessionTimestamp are longs written as
 * numbers, and the nullable progression list goes through accumulateList. Every field is a
 * constructor value, so equal objects and their copies give the same text.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import org.json.JSONObject

/**
 * A new session started at sessionTimestamp (its session id). appVersion is the app's version code.
 */
data class SessionStart(
    val appVersion: Long,
    val sessionTimestamp: Long,
    val userLevel: Int,
    val userProgressionEvents: List<String>?
) : IEncodable {
    override val code = "ss"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("appVersion", appVersion)
        json.accumulate("sessionTimestamp", sessionTimestamp)
        json.accumulate("userLevel", userLevel)
        json.accumulateList("userProgressionEvents", userProgressionEvents)
        return json.toString()
    }
}
