/*
 * The optional source and difficulty of a starting progression event; clone gives an equal,
 * independent copy.
 */
package com.eltenix.analytics.external.analytics

class DTDStartProgressionEventParameters(
    var source: String? = null,
    var difficulty: Int? = null
) {
    fun clone(): DTDStartProgressionEventParameters = DTDStartProgressionEventParameters(source, difficulty)
}
