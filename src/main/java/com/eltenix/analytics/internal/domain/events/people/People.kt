/*
 * Encodes a people-card update as one JSON string: code, construction time, optional level,
 * session id, the converted parameters and the in-progress list. Only the parameter map is checked
 * here; the other optional values go to the accumulate helpers as they are.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import com.eltenix.analytics.internal.domain.events.accumulateOptional
import org.json.JSONObject

/**
 * The people card's parameters (all of them, or the changed ones), as jsonForSending writes them.
 * A null level is left out, like a null or empty map or list.
 */
data class People(
    val level: Int?,
    val sessionId: Long,
    val parameters: Map<String, PeopleParameter>?,
    val inProgress: List<String>?
) : IEncodable {
    override val code = "pl"
    /**
     * Set when the object is constructed, as in CustomEvent, so equals and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulateOptional("level", level)
        json.accumulate("sessionId", sessionId)
        if (parameters != null && parameters.isNotEmpty()) {
            // toMutableMap hands jsonForSending a new mutable map, so the conversion never gets
            // the parameters object itself.
            json.accumulate("parameters", parameters.toMutableMap().jsonForSending())
        }
        json.accumulateList("inProgress", inProgress)
        return json.toString()
    }
}
