/*
 * Holds a flat map of remote parameter values, parsed from and printed back to a JSON object
 * string.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal class RemoteParameters(
    var parameters: Map<String, Any> = mapOf()
) {

    companion object {
        /**
         * Invalid JSON is logged and yields an instance with an empty map, since data is assigned
         * only after every key is read.
         */
        fun fromJson(remote: String): RemoteParameters {
            val remoteParameters = RemoteParameters()
            try {
                val data = mutableMapOf<String, Any>()
                val jsonObject = JSONObject(remote)
                jsonObject.keys().forEach {
                    // Nested objects and arrays stay as org.json values rather than Kotlin maps or
                    // lists.
                    data[it] = jsonObject.get(it)
                }
                remoteParameters.parameters = data

            } catch (e: JSONException) {
                Logger.error(
                    "When trying to get json string from \n\t[RemoteParameters] class\nan Error has occurred:",
                    e
                )
            }
            return remoteParameters
        }
    }

    override fun toString(): String {
        val json = JSONObject()
        parameters.forEach {
            json.accumulate(it.key, it.value)
        }
        return json.toString()
    }
}
