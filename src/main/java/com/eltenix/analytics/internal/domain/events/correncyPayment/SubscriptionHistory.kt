/*
 * Builds the JSON report of restored subscriptions. Each getJson call makes a fresh JSONObject
 * holding the code, the construction time, the session id and the purchases, and returns its text.
 * The purchases are the store's own JSONObjects, handed to accumulateList as they are.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateList
import org.json.JSONObject

/**
 * The restored subscription purchases, each as the store gave it. Sent once per project.
 */
data class SubscriptionHistory(
    val purchaseList: List<JSONObject>,
    val sessionId: Long
) : IEncodable {
    override val code = "sbsr"
    /**
     * Set when the object is constructed, as in CustomEvent, so equals and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulateList("purchaseList", purchaseList)
        return json.toString()
    }
}
