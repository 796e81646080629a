/*
 * Stands in for the backend's remote config (/v2/remoteconfig/get) and A/B offers
 * (/v2/remoteconfig/offer): the config is the one a test or the example gives, and each offered
 * experiment gets a group picked per device from the groups its parameters name.
 */
package com.eltenix.analytics.stub

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class RemoteConfigEndpoints {
    /** Served by /v2/remoteconfig/get, in parseRemoteConfigJson's form. */
    @Volatile
    var remoteConfig: JSONObject = JSONObject()

    /** Offers are answered with no experiment: the backend refuses them. */
    @Volatile
    var refuseOffers = false

    /** Each offer is answered only after this many ms. */
    @Volatile
    var offerDelayMs = 0L

    /** The bodies of the offer requests, in order. */
    val offerRequests: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** The group /offer gives [deviceId] in the experiment of [experimentId] (null when it has none). */
    fun groupOf(deviceId: String, experimentId: Long): String? {
        val experiments = remoteConfig.optJSONArray("abExperiments") ?: JSONArray()
        val experiment = (0 until experiments.length()).map { experiments.getJSONObject(it) }
            .find { it.getLong("experimentId") == experimentId } ?: return null
        val parameters = experiment.optJSONArray("parameters") ?: JSONArray()
        val groups = (0 until parameters.length())
            .flatMap { parameters.getJSONObject(it).getJSONObject("values").keys().asSequence().toList() }
            .toSortedSet().toList()
        return if (groups.isEmpty()) null else groups[Math.floorMod("$deviceId/$experimentId".hashCode(), groups.size)]
    }
}

/**
 * Adds both endpoints; an offer request's body is {"suitableExperiments": [ids]}, its answer
 * {"involvedExperiments": [{"id", "group"}]}.
 */
fun BackendReplacement.installRemoteConfig(endpoints: RemoteConfigEndpoints = RemoteConfigEndpoints()): RemoteConfigEndpoints {
    route("/v2/remoteconfig/get") { _, _ -> 200 to endpoints.remoteConfig.toString() }
    route("/v2/remoteconfig/offer") { headers, body ->
        endpoints.offerRequests.add(body)
        if (endpoints.offerDelayMs > 0) Thread.sleep(endpoints.offerDelayMs)
        val offered = JSONArray()
        val ids = body.optJSONArray("suitableExperiments") ?: JSONArray()
        if (!endpoints.refuseOffers) for (index in 0 until ids.length()) {
            val id = ids.getLong(index)
            endpoints.groupOf(headers["DeviceId"] ?: "", id)?.let { offered.put(JSONObject().put("id", id).put("group", it)) }
        }
        200 to JSONObject().put("involvedExperiments", offered).toString()
    }
    return endpoints
}
