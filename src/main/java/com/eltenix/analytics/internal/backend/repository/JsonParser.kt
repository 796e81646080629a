/*
 * Turns backend response bodies into result objects. It catches JSONException, logs it and returns
 * the matching error object, so a bad body never throws. Identification answers go through
 * parseSummaryBackendData, which flattens userData into plain maps and lists with toMap and
 * toPlain.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Remote config and offers are read by RemoteConfigJson.kt; broken JSON gives the Err object.
 */
internal class JsonParser : IJsonParser {
    /**
     * This one catch covers both cases: JSONObject throwing on unreadable text, and getLong
     * throwing on a non-numeric id.
     */
    override fun parseBackendUserData(json: String): BackendUserData = try {
        parseSummaryBackendData(JSONObject(json))
    } catch (e: JSONException) {
        Logger.error("[Backend Module] Can't parse backend user data", e)
        BackendUserDataError
    }

    override fun parseAbTestOffer(json: String): AbTestOffer = parseAbTestOfferJson(json)

    override fun parseRemoteConfig(json: String): RemoteConfigSealedClass = parseRemoteConfigJson(json)

    /**
     * Missing keys take ConfigEntry defaults instead of failing.
     */
    override fun parseConfig(json: String): BackendConfig = try {
        ConfigEntry.fromJson(json)
    } catch (e: JSONException) {
        Logger.error("[Backend Module] Can't parse config", e)
        ConfigErr
    }
}

/**
 * Reads {"eltenixId", "crossPlatformEltenixId", "timestamp", "userData": {...}}; a missing id stays null.
 */
internal fun parseSummaryBackendData(obj: JSONObject): SummaryBackendData {
    return SummaryBackendData(
        UserIdentifications(obj.optLongOrNull("eltenixId"), obj.optLongOrNull("crossPlatformEltenixId"), obj.optLongOrNull("timestamp")),
        UserData(obj.optJSONObject("userData")?.toMap() ?: emptyMap())
    )
}

/**
 * Nested objects become maps and arrays lists; JSON nulls are left out.
 */
internal fun JSONObject.toMap(): Map<String, Any> =
    keys().asSequence().mapNotNull { key -> toPlain(get(key))?.let { key to it } }.toMap()

/**
 * For example, {"a":1,"b":null,"c":[1,null,{"d":2}]} becomes {a=1, c=[1, {d=2}]}. The null entry
 * and the null array element are dropped, and numbers, strings and booleans pass through as
 * org.json returned them.
 */
private fun toPlain(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).mapNotNull { toPlain(value.get(it)) }
    else -> value
}
