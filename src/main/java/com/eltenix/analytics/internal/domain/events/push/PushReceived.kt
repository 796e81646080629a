/*
 * Encodes a push arrival as one JSON string with the same keys as PushOpened except button. The
 * caller supplies ts, so nothing here reads the clock, and the nullable sess goes through
 * accumulateOptional.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateOptional
import org.json.JSONObject

/**
 * A push message arrived. ts is the time the host gives; sess is the session id, or null when no
 * session is valid.
 */
data class PushReceived(
    val ts: Long,
    val sess: Long?,
    val pushId: Int
) : IEncodable {
    override val code = "pr"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("ts", ts)
        json.accumulateOptional("sess", sess)
        json.accumulate("pushId", pushId)
        return json.toString()
    }
}
