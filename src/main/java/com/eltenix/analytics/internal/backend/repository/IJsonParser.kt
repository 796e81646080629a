/*
 * Parses the backend's identification, offer, remote config and SDK config answers into the SDK's
 * sealed result types; JsonParser is the implementation that Core builds.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig

/**
 * Turns a response body into its result; a body that cannot be read gives the error value.
 */
internal interface IJsonParser {
    fun parseBackendUserData(json: String): BackendUserData

    fun parseAbTestOffer(json: String): AbTestOffer

    fun parseRemoteConfig(json: String): RemoteConfigSealedClass

    fun parseConfig(json: String): BackendConfig
}
