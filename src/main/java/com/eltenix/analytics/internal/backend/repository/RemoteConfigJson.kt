/*
 * Parses the two A/B test answers, the remote config and the offer, into their sealed result
 * types. Any JSONException is logged and turned into RemoteConfigErr or OfferErr. Small helpers
 * read JSONObject and JSONArray so that missing objects and arrays read as empty.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the answer of /v2/remoteconfig/get: {"remoteVersion", "experimentsVersion", "userProperties":
 * {"country"}, "remoteParameters": {key: value}, "defaultParameters": {key: value}, "summaryBackendData":
 * {the identification answer's form}, "abExperiments": [{"experimentId", "isTesting", "creationDate",
 * "updateDate", "completionDate" (ms since the epoch), "parameters": [{"key", "values": {group: value}}],
 * "conditions": [Condition.toJson()]}]}. A missing field keeps RemoteConfig's default; an experiment whose
 * parameters or conditions cannot be read is left out.
 */
internal fun parseRemoteConfigJson(json: String): RemoteConfigSealedClass = try {
    val obj = JSONObject(json)
    RemoteConfig().apply {
        // optLong gives 0 when the version is missing or is not a number.
        remoteVersion = obj.optLong("remoteVersion")
        experimentsVersion = obj.optLong("experimentsVersion")
        userProperties = obj.optJSONObject("userProperties")?.let { UserProperties(it.optStringOrNull("country")) }
        remoteParameters = RemoteParameters(obj.optJSONObject("remoteParameters").values())
        defaultParameters = DefaultParameters(obj.optJSONObject("defaultParameters").values())
        // Assigned only when present, so an answer without it keeps the RemoteConfig's own value.
        obj.optJSONObject("summaryBackendData")?.let { summaryBackendData = parseSummaryBackendData(it) }
        // A missing or non-numeric experimentId, or an element that is not an object, throws and
        // turns the whole answer into RemoteConfigErr. Unreadable parameters or conditions drop
        // only that one experiment.
        abExperiments = obj.optJSONArray("abExperiments").objects().mapNotNull { experiment ->
            AbTestsExperiment(
                experimentId = experiment.getLong("experimentId"),
                creationDate = experiment.optLongOrNull("creationDate"),
                updateDate = experiment.optLongOrNull("updateDate"),
                completionDate = experiment.optLongOrNull("completionDate"),
                isTesting = experiment.optBoolean("isTesting"),
                parameters = AbTestsExperiment.parseParameters(experiment.optJSONArray("parameters")?.toString() ?: "[]"),
                conditions = AbTestsExperiment.parseConditions(experiment.optJSONArray("conditions")?.toString() ?: "[]")
            ).takeIf { it.parameters != null && it.conditions != null }
        }
    }
} catch (e: JSONException) {
    Logger.error("[Backend Module] Can't parse remote config", e)
    RemoteConfigErr
}

/**
 * Reads the answer of /v2/remoteconfig/offer: {"involvedExperiments": [{"id", "group"}]}; none is a refusal.
 */
internal fun parseAbTestOfferJson(json: String): AbTestOffer = try {
    InvolvedExperiments().apply {
        // A missing array gives an empty list, meaning no experiment is offered. An entry that
        // lacks id or group makes the whole answer OfferErr.
        involvedExperiments = JSONObject(json).optJSONArray("involvedExperiments").objects()
            .map { InvolvedExperiment(it.getLong("id"), it.getString("group")) }
    }
} catch (e: JSONException) {
    Logger.error("[Backend Module] Can't parse offer", e)
    OfferErr
}

/**
 * isNull covers both a missing key and JSON null, so {"timestamp":null} gives null. A non-numeric
 * value makes getLong throw JSONException, which the caller's catch handles.
 */
internal fun JSONObject.optLongOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * Values keep their org.json types, as DefaultParameters.fromJson keeps them.
 */
private fun JSONObject?.values(): Map<String, Any> = this?.keys()?.asSequence()?.associateWith { get(it) }.orEmpty()

/**
 * A null array reads as empty; getJSONObject throws JSONException for an element that is not an
 * object.
 */
private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
