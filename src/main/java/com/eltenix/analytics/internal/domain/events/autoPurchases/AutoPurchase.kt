/*
 * Encodes one automatically tracked store purchase with its order, product, token, price, and the
 * level and session it happened in. getJson always writes every field except inProgress, which is
 * left out when it is null or empty.
 */
package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import org.json.JSONObject

/**
 * A purchase tracked automatically from the store. paymentType 0 is a purchase, any other value a
 * subscription. Each order id is reported once.
 */
data class AutoPurchase(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val purchaseToken: String,
    val currencyCode: String,
    val paymentType: Int,
    val inProgress: List<String>?
) : IEncodable {
    override val code = "ap"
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
        // A NaN or infinite price makes accumulate throw JSONException.
        json.accumulate("price", price)
        json.accumulate("orderId", orderId)
        json.accumulate("productId", productId)
        json.accumulate("purchaseToken", purchaseToken)
        json.accumulate("currencyCode", currencyCode)
        // paymentType is sent as the raw number; nothing here limits it to 0 or to any other
        // value.
        json.accumulate("paymentType", paymentType)
        json.accumulateList("inProgress", inProgress)
        return json.toString()
    }
}
