/*
 * One request ready to send: the body as JSON text and as sent, the headers both plain and with
 * ids base64-encoded, and an emptiness check.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

interface IRequestContent {
    /**
     * The JSON body as text, before any compression.
     */
    val prettyJson: String

    /**
     * The headers to send, with the ids that may hold any text base64-encoded.
     */
    val base64Headers: Map<String, String>

    /**
     * The headers as given, none encoded.
     */
    val header: Map<String, String>

    /**
     * The body as sent: its bytes and their content type.
     */
    val content: IContentData

    fun isEmpty(): Boolean
}
