/*
 * A request body's bytes and content type, with compression and encryption steps that each return
 * an IContentData.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

interface IContentData {
    val data: ByteArray

    val contentType: String

    /**
     * Set when a step failed; data and contentType then stay as they were before that step.
     */
    val exceptionMessage: String?

    fun getCompressedContent(): IContentData

    fun getEncryptionContent(): IContentData
}
