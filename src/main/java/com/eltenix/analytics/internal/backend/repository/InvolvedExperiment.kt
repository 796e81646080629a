/*
 * Pairs an experiment id with the group name it was assigned.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class InvolvedExperiment(
    val id: Long,
    val group: String
)
