/*
 * Encodes a real-money purchase as JSON for the event buffer. It is an open class, not a data
 * class, so equality is by identity. Any caller or subclass may pass another code, which then goes
 * into the JSON and names the event kind.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import org.json.JSONObject

/**
 * A purchase paid with real money. Each order id is reported once.
 */
open class RealCurrencyPayment(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?,
    override val code: String = "rp"
) : IEncodable {
    /**
     * Set when the object is constructed, as in CustomEvent.
     */
    val timestamp = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        // A NaN or infinite price makes accumulate throw JSONException.
        json.accumulate("price", price)
        json.accumulate("orderId", orderId)
        json.accumulate("productId", productId)
        json.accumulate("currencyCode", currencyCode)
        // inProgress is left out when it is null or empty.
        json.accumulateList("inProgress", inProgress)
        return json.toString()
    }
}
