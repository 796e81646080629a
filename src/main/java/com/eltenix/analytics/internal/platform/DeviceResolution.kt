package com.eltenix.analytics.internal.platform

/**
 * screenResolution has the longer side first, e.g. "2340x1080".
 */
internal data class DeviceResolution(
    val screenDPI: Int,
    val screenResolution: String,
    val screenInches: Double
)
