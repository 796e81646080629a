/*
 * Describes a condition as an event code, a path of keys, a condition type and a comparison, and
 * turns it into JSON for the A/B test code.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import org.json.JSONArray
import org.json.JSONObject

data class Condition(
    var eventCode: String=  "",
    val searchPath: List<String> = ArrayList(),
    var conditionsType: ConditionsType,
    var comparison: Comparison,
    var isChecked: Boolean = false
) {
    /**
     * Builds a fresh object, so each accumulate call stores a single value per key; the event code
     * goes under "code" and isChecked is not written.
     */
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.accumulate("code", eventCode)
        val jsonArray = JSONArray()
        for (path in searchPath)
            jsonArray.put(path)
        jsonObject.accumulate("searchPath", jsonArray)
        jsonObject.accumulate("conditionsType", conditionsType)
        jsonObject.accumulate("comparison", comparison.toJson())
        return jsonObject
    }
}
