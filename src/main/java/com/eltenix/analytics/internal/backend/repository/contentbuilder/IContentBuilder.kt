/*
 * Packs a JSON body and its ids into the content that a request sends.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers

interface IContentBuilder {
    /**
     * Wraps the JSON body and the ids as one request content.
     */
    fun getContent(json: String, ids: Identifiers): IRequestContent
}
