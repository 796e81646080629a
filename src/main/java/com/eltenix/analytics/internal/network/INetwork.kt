/*
 * Entry point for HTTP calls: each POST is first built, then sent.
 */
package com.eltenix.analytics.internal.network

internal interface INetwork {
    /**
     * Starts a POST request to the full [url]; nothing is sent before [IRequest.send].
     */
    fun post(url: String): IRequestBuilder
}
