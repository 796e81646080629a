/*
 * Encodes an in-game currency purchase as one JSON string. Scalar fields go in through
 * JSONObject.accumulate, the spent map through accumulateMap and the nullable progression list
 * through accumulateList. Because timestamp is a constructor value, copies and equal objects
 * encode to the same text.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import com.eltenix.analytics.internal.domain.events.accumulateMap
import org.json.JSONObject

/**
 * A purchase paid in the game's own currencies: spent maps currency name to amount. The timestamp
 * is the session id.
 */
data class VirtualCurrencyPayment(
    val userLevel: Int,
    val timestamp: Long,
    val price: Int,
    val spent: Map<String, Long>,
    val purchaseType: String,
    val purchaseId: String,
    val userProgressionEvents: List<String>?
) : IEncodable {
    override val code = "vp"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("userLevel", userLevel)
        json.accumulate("price", price)
        // spent is a non-null map here, unlike the optional maps of ProgressionEvent.
        json.accumulateMap("spent", spent)
        json.accumulate("purchaseType", purchaseType)
        json.accumulate("purchaseId", purchaseId)
        json.accumulateList("userProgressionEvents", userProgressionEvents)
        return json.toString()
    }
}
