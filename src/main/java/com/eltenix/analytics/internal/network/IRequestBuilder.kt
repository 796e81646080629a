/*
 * Collects the query parameters, the body content and a request id for one POST. build then turns
 * them into an IRequest whose URL carries the encoded query.
 */
package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent

internal interface IRequestBuilder {
    fun setQueryParam(name: String, value: String)

    /**
     * The body is the content's data with its content type; its base64 headers go with it.
     */
    fun setContent(content: IRequestContent)

    /**
     * Sent as a header, so the backend can tell a resent request from a new one.
     */
    fun setRequestIdentifier(id: String)

    fun build(): IRequest
}
