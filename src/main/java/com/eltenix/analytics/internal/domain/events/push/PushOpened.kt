/*
 * Encodes a push open as one JSON string under the short keys ts and sess. Unlike the events that
 * take the time at construction, ts comes from the caller, so objects built from the same values
 * are equal and give the same text. sess may be null and goes through accumulateOptional.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateOptional
import org.json.JSONObject

/**
 * The user opened a push message, through button. ts is the time the host gives; sess is the
 * session id, or null when no session is valid.
 */
data class PushOpened(
    val ts: Long,
    val sess: Long?,
    val pushId: Int,
    val button: String
) : IEncodable {
    override val code = "po"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("ts", ts)
        json.accumulateOptional("sess", sess)
        json.accumulate("pushId", pushId)
        json.accumulate("button", button)
        return json.toString()
    }
}
