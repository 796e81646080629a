/*
 * The result type of an A/B test offer request, as parsed from the offer answer.
 */
package com.eltenix.analytics.internal.backend.repository

/**
 * The answer to an offer request: [InvolvedExperiments], or [OfferErr] when none could be had.
 */
internal sealed class AbTestOffer

internal object OfferErr : AbTestOffer()
