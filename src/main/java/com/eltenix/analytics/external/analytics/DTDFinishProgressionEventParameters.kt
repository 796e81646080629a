package com.eltenix.analytics.external.analytics

/**
 * A duration of zero or less is replaced by the time since the progression event started, in
 * whole seconds rounded up. spent and earned map a currency name to its amount.
 */
class DTDFinishProgressionEventParameters(
    var successfulCompletion: Boolean = true,
    var duration: Int = 0,
    var spent: Map<String, Long>? = null,
    var earned: Map<String, Long>? = null
) {
    /**
     * The maps are copied, so changing the clone leaves this object as it is.
     */
    fun clone(): DTDFinishProgressionEventParameters =
        DTDFinishProgressionEventParameters(successfulCompletion, duration, spent?.toMap(), earned?.toMap())
}
