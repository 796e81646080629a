/*
 * The two values a host can set for the SDK's tracking permission.
 */
package com.eltenix.analytics.external

/**
 * Whether the SDK may track. Disable stops tracking and clears what is buffered.
 */
enum class DTDTrackingStatus {
    Enable,
    Disable
}
