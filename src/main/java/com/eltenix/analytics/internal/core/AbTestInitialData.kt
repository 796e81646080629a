package com.eltenix.analytics.internal.core

/**
 * A/B-test options the host gives at start. cacheTestExperiment keeps the test experiment's config
 * files when the remote config is read again.
 */
class AbTestInitialData(val cacheTestExperiment: Boolean = false)
