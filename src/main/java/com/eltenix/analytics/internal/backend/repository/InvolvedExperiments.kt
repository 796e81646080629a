/*
 * Holds a list of InvolvedExperiment entries, empty until assigned, as an AbTestOffer.
 */
package com.eltenix.analytics.internal.backend.repository

internal class InvolvedExperiments : AbTestOffer() {
    var involvedExperiments: List<InvolvedExperiment> = listOf()
}
