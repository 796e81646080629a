package com.eltenix.analytics.external.abtest

/**
 * The keys changed by one config update, in the order they were recorded.
 */
class DTDRemoteConfigUpdate(val changes: List<DTDRemoteConfigChangeKey>)
