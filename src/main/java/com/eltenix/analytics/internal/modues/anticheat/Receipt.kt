/*
 * Carries a receipt, signature, public key and platform (default android) and serializes them to
 * JSON under the keys receipt, sig, key and platform. It returns an empty string if a
 * JSONException is thrown.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class Receipt(
  val receipt: String = "",
  val signature: String = "",
  val publicKey: String = "",
  val platform: String = "android"
) {
  fun toJson(): String {
    return try {
      val json = JSONObject()
      json.put("receipt", receipt)
      json.put("sig", signature)
      json.put("key", publicKey)
      json.put("platform", platform)
      json.toString()
    } catch (e: JSONException) {
      Logger.error("", e)
      ""
    }
  }
}
