/*
 * Holds a map of default parameter values and converts it to and from a JSON object string.
 * fromJson copies each top-level key with the raw value org.json returns, so nested objects and
 * arrays stay as org.json types. On malformed input it logs the error and returns an instance with
 * an empty map.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger

import org.json.JSONException
import org.json.JSONObject

internal class DefaultParameters(
    var defaults: Map<String, Any> = emptyMap()
) {
    companion object {
        fun fromJson(remote: String): DefaultParameters {
            val params = DefaultParameters()

            try {
                val map = mutableMapOf<String, Any>()

                val jsonObject = JSONObject(remote)
                val keys: Iterator<String> = jsonObject.keys()
                while (keys.hasNext()) {
                    val key: String = keys.next()
                    // The indexing operator calls get, which keeps org.json's own value types,
                    // including JSONObject.NULL for a JSON null.
                    map[key] = jsonObject[key]
                }
                // The map is assigned only after every key is read, so a parse error leaves
                // defaults empty rather than half filled.
                params.defaults = map
            } catch (e: JSONException) {
                Logger.error("When trying to get json string from \n\t[DefaultParameters] class\nan Error has occurred:", e)
            }

            return params
        }
    }

    override fun toString(): String {
        val jsonObject = JSONObject()
        defaults.forEach {
            // Map keys are unique, so each accumulate call adds one new key.
            jsonObject.accumulate(it.key, it.value)
        }
        return jsonObject.toString()
    }
}
