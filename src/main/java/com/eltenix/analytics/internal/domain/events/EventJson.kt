/*
 * Shared helpers that each event's getJson uses to add values to a JSONObject while skipping
 * absent ones. accumulateMap turns a map, nested maps included, into JSONObject values by
 * recursing through toJsonObject.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers for the events' getJson. As in CustomEvent, a null value and a null or empty list or map
 * omit their key entirely.
 */
internal fun JSONObject.accumulateOptional(key: String, value: Any?) {
    if (value != null) accumulate(key, value)
}

internal fun JSONObject.accumulateList(key: String, list: List<Any>?) {
    if (list != null && list.isNotEmpty()) {
        val array = JSONArray()
        for (item in list) {
            array.put(item)
        }
        accumulate(key, array)
    }
}

/**
 * A value that is itself a map becomes a nested object, so {"gold": {"quest": 5}} keeps its shape.
 */
internal fun JSONObject.accumulateMap(key: String, map: Map<String, Any>?) {
    if (map != null && map.isNotEmpty()) {
        accumulate(key, map.toJsonObject())
    }
}

private fun Map<*, *>.toJsonObject(): JSONObject {
    val json = JSONObject()
    for ((key, value) in this) {
        // Each key is written with toString(), so keys of any type are accepted. Two keys with the
        // same text would be merged by accumulate into one JSON array.
        json.accumulate(key.toString(), if (value is Map<*, *>) value.toJsonObject() else value)
    }
    return json
}
