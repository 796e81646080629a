package com.eltenix.analytics.internal.services.abtest

/**
 * What an offer request was sent for: the ids of the suitable experiments it asked about.
 */
internal data class OfferContext(val suitableExperiments: List<Long>)
