package com.eltenix.analytics.external.abtest

/**
 * One changed key of the remote config and the source of its new value.
 */
data class DTDRemoteConfigChangeKey(
    val key: String,
    val source: DTDRemoteConfigSource
)
