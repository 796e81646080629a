/*
 * Encodes the device's push token and permission flag as one JSON string. With no time field, two
 * objects holding the same session, token and flag are equal and give the same text. isAllowed is
 * written as a JSON boolean, and the nullable sess goes through accumulateOptional.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateOptional
import org.json.JSONObject

/**
 * The push token of the device and whether pushes are allowed. Unlike the other push events it
 * carries no timestamp. sess is the session id, or null when no session is valid.
 */
data class PushToken(
    val sess: Long?,
    val token: String,
    val isAllowed: Boolean
) : IEncodable {
    override val code = "pt"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulateOptional("sess", sess)
        json.accumulate("token", token)
        json.accumulate("isAllowed", isAllowed)
        return json.toString()
    }
}
