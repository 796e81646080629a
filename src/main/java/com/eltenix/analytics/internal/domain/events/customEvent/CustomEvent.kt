/*
 * Holds one custom analytics event and serializes it to a JSON string tagged with code "ce" for
 * IEncodable. The timestamp is taken once, when the object is built, and goes into both getJson
 * and toString. The optional parameters and inProgress are written only when non-empty. equals and
 * hashCode compare the five constructor values but not the timestamp.
 */
package com.eltenix.analytics.internal.domain.events.customEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class CustomEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val parameters: Map<String, Any>? = null,
    val inProgress: List<String>?
) : IEncodable {
    override val code = "ce"
    /**
     * Set in the class body, so two events built at different times from the same arguments still
     * compare equal.
     */
    val timestamp = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("name", name)
        // A null map and an empty one both leave the parameters key out, so the JSON can't tell
        // them apart, while equals can.
        if (parameters != null && parameters.isNotEmpty()) {
            val parametersJson = JSONObject()
            for ((key, value) in parameters) {
                parametersJson.accumulate(key, value)
            }
            json.accumulate("parameters", parametersJson)
        }
        // The JSON array keeps the list's order; an empty list is dropped just like null.
        if (inProgress != null && inProgress.isNotEmpty()) {
            val inProgressJson = JSONArray()
            for (inProgressItem in inProgress) {
                inProgressJson.put(inProgressItem)
            }
            json.accumulate("inProgress", inProgressJson)
        }
        return json.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t level: $level\n")
        buffer.append("\t sessionId: $sessionId\n")
        buffer.append("\t name: $name\n")
        if (parameters != null && parameters.isNotEmpty()) {
            buffer.append("\t parameters: \n")
            parameters.forEach {
                // Entries with an empty key are skipped only in this text; getJson still writes
                // them.
                if (it.key.isNotEmpty()) {
                    buffer.append("\t\tparameter key: ${it.key} value: ${it.value} \n")
                }
            }
        }
        if (inProgress != null && inProgress.isNotEmpty()) {
            buffer.append("\t inProgress: $inProgress\n")
        }
        return buffer.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CustomEvent

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (name != other.name) return false
        if (parameters != other.parameters) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (parameters?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
