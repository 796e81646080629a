/*
 * Holds the device facts gathered for a session and encodes them as one flat JSON object. The
 * constructor fields are written in a fixed order. The optional ids are written only when
 * non-null, so an unset googleAdId, deviceUDID, androidId or instanceId leaves no key at all.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

/**
 * The facts of the device. rooted is 1 or 0. androidId and instanceId are set after construction,
 * only when the platform owner allows them, so they are not constructor fields.
 */
data class DeviceInfo(
    val deviceVersion: String,
    val os: String,
    val screenDPI: Int,
    val screenResolution: String,
    val screenInches: Double,
    val manufacturer: String,
    val model: String,
    val timezoneOffset: Int,
    val rooted: Int,
    val limitAdTracking: Boolean,
    val userAgent: String,
    val googleAdId: String? = null,
    val deviceUDID: String? = null,
    val deviceType: Int
) : IEncodable {
    override val code = "di"
    /**
     * androidId and instanceId are declared in the body, so equals, hashCode and copy leave them
     * out: two objects that differ only in these ids compare equal, and copy() returns them as
     * null.
     */
    var androidId: String? = null
    var instanceId: String? = null
    /**
     * Set when the object is constructed, as in CustomEvent, so equals and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("deviceVersion", deviceVersion)
        json.accumulate("os", os)
        json.accumulate("screenDPI", screenDPI)
        json.accumulate("screenResolution", screenResolution)
        // A NaN or infinite screenInches makes accumulate throw JSONException.
        json.accumulate("screenInches", screenInches)
        json.accumulate("manufacturer", manufacturer)
        json.accumulate("model", model)
        json.accumulate("timezoneOffset", timezoneOffset)
        json.accumulate("rooted", rooted)
        json.accumulate("limitAdTracking", limitAdTracking)
        json.accumulate("userAgent", userAgent)
        json.accumulateOptional("googleAdId", googleAdId)
        json.accumulateOptional("deviceUDID", deviceUDID)
        json.accumulate("deviceType", deviceType)
        json.accumulateOptional("androidId", androidId)
        json.accumulateOptional("instanceId", instanceId)
        return json.toString()
    }
}
