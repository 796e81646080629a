/*
 * Holds the optional level and tracking settings that the host hands to Core.initialize; the
 * queued start applies them.
 */
package com.eltenix.analytics.external.analytics

import com.eltenix.analytics.external.DTDTrackingStatus

/**
 * Settings applied when the SDK starts. A null field leaves the stored state as it is: a null
 * trackingAvailability keeps the saved tracking flag, and a null currentLevel keeps the user's
 * level.
 */
class DTDAnalyticsConfiguration {
    var currentLevel: Int? = null
    var trackingAvailability: DTDTrackingStatus? = null
}
