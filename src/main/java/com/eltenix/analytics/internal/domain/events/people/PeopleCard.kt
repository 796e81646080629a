/*
 * Converts people parameter maps to and from JSON. fromJson reads an array of single-key objects
 * into a typed map, and the map's json extension writes that same array shape back. jsonForSending
 * instead flattens the map into one object. getChangedKeys and the private list json read and
 * write a plain array of key strings.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Casts value to Boolean and stores it under key, for the reserved key and for any other key
 * alike; a non-Boolean value throws ClassCastException.
 */
internal fun addPeopleParameterCheater(key: String, value: Any, param: MutableMap<String, PeopleParameter>) {
    if (key == PeopleReservedKeys.Cheater.value) {
        if (value as Boolean == false) param.put(key, PeopleParameterBoolean(false))
        else param.put(key, PeopleParameterBoolean(true))
    } else param.put(key, PeopleParameterBoolean(value as Boolean))
}

internal fun fromJson(json: String): MutableMap<String, PeopleParameter> {
    // An empty string and an empty array both give an empty map; other malformed text makes
    // JSONArray throw JSONException.
    if ((json == "") || (json == "[]"))
        return mutableMapOf();
    val res = mutableMapOf<String, PeopleParameter>()
    val all = JSONArray(json);
    for (i in 0 until all.length()) {
        // Each element must be a JSONObject or the cast throws; a key repeated across elements
        // keeps its last value.
        val el = (all.get(i) as JSONObject)
        el.keys().forEach {
            // A JSON null becomes PeopleParameterEmpty, so the key stays present with no value.
            if (el.isNull(it))
                res[it] = PeopleParameterEmpty()
            else {
                val value = el.get(it)
                // Int is widened to Long, so [{"a":1}] yields a to PeopleParameterLong(1); values
                // of any other type, such as nested objects, are dropped.
                when (value) {
                    is Double -> res[it] = PeopleParameterDouble(value)
                    is Long -> res[it] = PeopleParameterLong(value)
                    is Boolean -> {
                        addPeopleParameterCheater(it, value, res)
                    }
                    is String -> res[it] = PeopleParameterString(value)
                    is Int -> res[it] = PeopleParameterLong(value.toLong())
                }
            }
        }
    }
    return res
}

internal fun getChangedKeys(json: String): MutableList<String> {
    if (json == "") return mutableListOf()

    val res = mutableListOf<String>()
    val all = JSONArray(json)
    for (i in 0 until all.length()) {
        // Each element must be a string or the cast throws.
        val el = all.get(i) as String
        res.add(el)
    }
    return res
}

internal fun MutableMap<String, PeopleParameter>.json(): String {
    // Writes one single-key object per entry in map order, e.g. a to Long 1 and b to Empty gives
    // [{"a":1},{"b":null}], the shape fromJson reads.
    val all = JSONArray()
    forEach {
        when (it.value) {
            is PeopleParameterString -> all.put(
                JSONObject().accumulate(
                    it.key,
                    (it.value as PeopleParameterString).value
                )
            )
            is PeopleParameterLong -> all.put(
                JSONObject().accumulate(
                    it.key,
                    (it.value as PeopleParameterLong).value
                )
            )
            is PeopleParameterBoolean -> all.put(
                JSONObject().accumulate(
                    it.key,
                    (it.value as PeopleParameterBoolean).value
                )
            )
            is PeopleParameterDouble -> all.put(
                JSONObject().accumulate(
                    it.key,
                    (it.value as PeopleParameterDouble).value
                )
            )
            is PeopleParameterEmpty -> all.put(
                JSONObject().accumulate(
                    it.key,
                    JSONObject.NULL
                )
            )
        }
    }
    return all.toString()

}

@Throws(JSONException::class)
internal fun MutableMap<String, PeopleParameter>.jsonForSending(): JSONObject {
    // Map keys are unique, so accumulate never meets an existing key; each entry becomes a plain
    // field, with Empty sent as an explicit null.
    val all = JSONObject()
    forEach {
        when (it.value) {
            is PeopleParameterString -> all.accumulate(
                it.key,
                (it.value as PeopleParameterString).value
            )
            is PeopleParameterLong -> all.accumulate(
                it.key,
                (it.value as PeopleParameterLong).value
            )
            is PeopleParameterBoolean -> all.accumulate(
                it.key,
                (it.value as PeopleParameterBoolean).value
            )
            is PeopleParameterDouble -> all.accumulate(
                it.key,
                (it.value as PeopleParameterDouble).value
            )
            is PeopleParameterEmpty -> all.accumulate(
                it.key,
                JSONObject.NULL
            )
        }
    }
    return all
}

/**
 * Produces the plain string array that getChangedKeys parses.
 */
private fun MutableList<String>.json(): String {
    val all = JSONArray()
    forEach {
        all.put(it)
    }
    return all.toString()
}
