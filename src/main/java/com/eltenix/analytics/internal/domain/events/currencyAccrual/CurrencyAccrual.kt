/*
 * Encodes accrued currencies as one JSON string, writing bought and earned as nested maps
 * (currency to source to amount) through accumulateMap. timestamp can be reassigned after
 * construction; the new value shows in the next getJson and takes part in equals and copy.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.accumulateMap
import org.json.JSONObject

/**
 * The currencies bought and earned since the last such event: currency name to source to amount.
 * The timestamp is the session id, or the last created time of saved accruals, so it is a var.
 */
data class CurrencyAccrual(
    val level: Int,
    val bought: Map<String, Map<String, Long>>,
    val earned: Map<String, Map<String, Long>>,
    var timestamp: Long
) : IEncodable {
    override val code = "ca"
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulateMap("bought", bought)
        json.accumulateMap("earned", earned)
        return json.toString()
    }
}
