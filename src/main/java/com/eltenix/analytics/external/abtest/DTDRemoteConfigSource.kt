package com.eltenix.analytics.external.abtest

/**
 * Where a remote config value comes from. value is the code stored with each value in the config
 * files; 0 is no source, so a stored entry without a code is dropped when read.
 */
enum class DTDRemoteConfigSource(val value: Int) {
    /**
     * The app's defaults; also reported for keys the backend no longer sends.
     */
    Defaults(1),

    /**
     * The backend's remote parameters and remote defaults.
     */
    Remote(2),

    /**
     * The group values of the A/B test experiment the user joined.
     */
    AbTest(3)
}
