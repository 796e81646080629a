/*
 * Turns user properties, parameter lists and condition lists into JSON strings, and declares the
 * sealed base that RemoteConfig extends.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Writes only country; a null country yields {}.
 */
internal fun UserProperties.getString() : String {
    val json = JSONObject()
    country?.let {
        json.accumulate("country",it)
    }
    return json.toString()
}

/**
 * A null list yields []; each parameter becomes {key, values}, with values as a nested object.
 */
internal fun List<Parameter>?.getParameters() : String {
    val data = JSONArray()
    try {
        this?.forEach {
            val json = JSONObject()
            json.accumulate("key",it.key)
            val subjson = JSONObject()
            it.values.forEach {
                subjson.accumulate(it.key,it.value)
            }
            json.accumulate("values",subjson)
            data.put(json)
        }
    } catch (e : JSONException) {
        Logger.error("When trying to get json string from \n\t[getParameters] method\nan Error has occurred:", e)
    }
    return data.toString()
}


/**
 * Each condition supplies its own JSON via toJson; a null list yields [].
 */
internal fun List<Condition>?.getConditions() : String {
    val data = JSONArray()
    try {
        this?.forEach {
            data.put(it.toJson())
        }
    } catch (e : JSONException) {
        Logger.error("When trying to get json string from \n\t[getConditions] method\nan Error has occurred:", e)
    }
    return data.toString()
}

internal sealed class RemoteConfigSealedClass
