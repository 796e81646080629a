/*
 * Encodes a reached tutorial step as one JSON string with the step number, user level, session id
 * and in-progress list. The time written is taken when the object is built, so an object made with
 * copy carries the time of the copy call, not the time of the object it was copied from.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import org.json.JSONObject

/**
 * A tutorial step the user reached, reported once per step and user.
 */
data class Tutorial(
    val level: Int,
    val sessionId: Long,
    val step: Int,
    val inProgress: List<String>?
) : IEncodable {
    override val code = "tr"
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
        json.accumulate("step", step)
        json.accumulateList("inProgress", inProgress)
        return json.toString()
    }
}
