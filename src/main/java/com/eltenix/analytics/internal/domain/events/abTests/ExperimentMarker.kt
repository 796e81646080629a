/*
 * Holds an experiment id and group, written to and read back from JSON under the keys "id" and
 * "group".
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.logger.Logger

import org.json.JSONException
import org.json.JSONObject

data class ExperimentMarker(val experimentId: Long, val group: String) {
    fun toJson(): JSONObject = JSONObject().apply {
        accumulate("id", experimentId)
        accumulate("group", group)
    }

    companion object {
        /**
         * Returns null for null input, and logs the error and returns null when the text is not
         * valid JSON or lacks either key.
         */
        fun fromJson(involved: String?): ExperimentMarker? {
            return if (involved == null) null
            else try {
                val json = JSONObject(involved)
                ExperimentMarker(json.getLong("id"), json.getString("group"))
            } catch (e: JSONException) {
                Logger.error("EventExperiment", e)
                null
            }
        }
    }
}
