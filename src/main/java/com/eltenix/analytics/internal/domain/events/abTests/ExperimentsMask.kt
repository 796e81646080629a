/*
 * Links an experiment id to a list of event key strings.
 */
package com.eltenix.analytics.internal.domain.events.abTests

class ExperimentsMask(
    val experimentId: Long,
    val maskEventKeys: List<String> = ArrayList()
)
