/*
 * Builds the outcome object that ProgressionEvent nests under parameter. It returns the JSONObject
 * itself, not a string, so the caller can place it as an object. successfulCompletion is written
 * in every case, and the other three go through accumulateOptional.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

import com.eltenix.analytics.internal.domain.events.accumulateOptional
import org.json.JSONObject

/**
 * How a progression event ended. duration is in seconds; null values are left out of the JSON.
 */
data class ProgressionParameter(
    val successfulCompletion: Boolean,
    val duration: Int?,
    val difficulty: Int?,
    val source: String?
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.accumulate("successfulCompletion", successfulCompletion)
        json.accumulateOptional("duration", duration)
        json.accumulateOptional("difficulty", difficulty)
        json.accumulateOptional("source", source)
        return json
    }
}
