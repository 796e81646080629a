/*
 * Holds the backend's SDK settings with their defaults, and writes and reads them as JSON text
 * under the same key names, so fromJson(toJson()) gives back an equal entry. Reading falls back
 * field by field: each field whose key is missing takes the default instance's value. As a result,
 * a stored configuration written with fewer keys still loads.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK config the backend sends, kept as JSON in projects.configuration. Times are in
 * milliseconds. An exclusion maps an event code to the keys it excludes; a code with no keys
 * excludes the whole event.
 */
data class ConfigEntry(
    val userCounting: Boolean = false,
    val sbsConfigVersion: Long = 0L,
    val eventParamsCount: Int = 20,
    val exclusions: Map<String, List<String>> = emptyMap(),
    val sessionTimeout: Long = 120_000L,
    val aliveInterval: Long = 60_000L,
    val requestInterval: Long = 60_000L,
    val currencyAccrualInterval: Long = 60_000L,
    val eventsStackSize: Int = 40
) : BackendConfig() {

    /**
     * Keys are the property names, as fromJson reads them.
     */
    fun toJson(): String = JSONObject()
        .put(USER_COUNTING, userCounting)
        .put(SBS_CONFIG_VERSION, sbsConfigVersion)
        .put(EVENT_PARAMS_COUNT, eventParamsCount)
        .put(EXCLUSIONS, JSONObject().apply {
            // Each code's key list becomes a JSON array. An empty list is written as [] and reads
            // back as the exclusion of the whole event.
            exclusions.forEach { (code, keys) -> put(code, JSONArray(keys)) }
        })
        .put(SESSION_TIMEOUT, sessionTimeout)
        .put(ALIVE_INTERVAL, aliveInterval)
        .put(REQUEST_INTERVAL, requestInterval)
        .put(CURRENCY_ACCRUAL_INTERVAL, currencyAccrualInterval)
        .put(EVENTS_STACK_SIZE, eventsStackSize)
        .toString()

    /**
     * toJson and fromJson share these key names, so changing one name keeps writing and reading in
     * step.
     */
    companion object {
        private const val USER_COUNTING = "userCounting"
        private const val SBS_CONFIG_VERSION = "sbsConfigVersion"
        private const val EVENT_PARAMS_COUNT = "eventParamsCount"
        private const val EXCLUSIONS = "exclusions"
        private const val SESSION_TIMEOUT = "sessionTimeout"
        private const val ALIVE_INTERVAL = "aliveInterval"
        private const val REQUEST_INTERVAL = "requestInterval"
        private const val CURRENCY_ACCRUAL_INTERVAL = "currencyAccrualInterval"
        private const val EVENTS_STACK_SIZE = "eventsStackSize"

        /**
         * A missing key keeps its default, so "{}" gives the default configuration. Throws
         * JSONException when the text is not a JSON object.
         */
        fun fromJson(json: String): ConfigEntry {
            val obj = JSONObject(json)
            // A fresh constructor-default entry is built on each call, so changing a default in
            // the constructor also changes what a missing key reads as.
            val default = defaultConfiguration()
            // This is null when exclusions is missing or is not an object, which leaves the
            // default empty map. A code whose value is not an array reads as an empty list, so
            // {"exclusions":{"purchase":null}} excludes the whole purchase event.
            val exclusions = obj.optJSONObject(EXCLUSIONS)?.let { codes ->
                codes.keys().asSequence().associateWith { code ->
                    val keys = codes.optJSONArray(code) ?: JSONArray()
                    List(keys.length()) { keys.getString(it) }
                }
            }
            return ConfigEntry(
                userCounting = obj.optBoolean(USER_COUNTING, default.userCounting),
                sbsConfigVersion = obj.optLong(SBS_CONFIG_VERSION, default.sbsConfigVersion),
                eventParamsCount = obj.optInt(EVENT_PARAMS_COUNT, default.eventParamsCount),
                exclusions = exclusions ?: default.exclusions,
                sessionTimeout = obj.optLong(SESSION_TIMEOUT, default.sessionTimeout),
                aliveInterval = obj.optLong(ALIVE_INTERVAL, default.aliveInterval),
                requestInterval = obj.optLong(REQUEST_INTERVAL, default.requestInterval),
                currencyAccrualInterval = obj.optLong(CURRENCY_ACCRUAL_INTERVAL, default.currencyAccrualInterval),
                eventsStackSize = obj.optInt(EVENTS_STACK_SIZE, default.eventsStackSize)
            )
        }

        fun defaultConfiguration(): ConfigEntry = ConfigEntry()
    }
}
