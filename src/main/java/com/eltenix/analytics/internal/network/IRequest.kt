/*
 * A fully built request; send performs it and turns the outcome into a Response.
 */
package com.eltenix.analytics.internal.network

internal interface IRequest {
    /**
     * Runs the request on the calling thread. It never throws: a failure comes back as a
     * [Response].
     */
    fun send(): Response
}
