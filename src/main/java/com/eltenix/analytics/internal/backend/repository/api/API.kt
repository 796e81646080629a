/*
 * The backend host names and the test overrides. Core reads TEST_CUSTOM_URL when initialize runs,
 * and a custom URL becomes the sole host, with no fallback.
 */
package com.eltenix.analytics.internal.backend.repository.api

/**
 * The backend hosts. A non-empty [TEST_CUSTOM_URL] replaces them when the SDK is initialized; a
 * non-empty [TEST_PROXY_URL] is used as an HTTP proxy.
 */
object API {
    const val DEFAULT_HOST = "https://statgw.eltenix.com"
    const val FALLBACK_HOST = "https://statgw2.eltenix.com"

    var TEST_CUSTOM_URL = ""
    var TEST_PROXY_URL = ""
}
