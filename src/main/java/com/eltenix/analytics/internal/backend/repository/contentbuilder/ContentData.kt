/*
 * Holds a request body as bytes with its content type and changes both in place through steps that
 * each return the same object. Once a step sets exceptionMessage, every later step returns at
 * once, so one failure stops the rest of the chain.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.datacompression.IDataCompressor

class ContentData(
    private val dataCompressor: IDataCompressor,
    override var data: ByteArray,
    override var contentType: String
) : IContentData {

    companion object {
        const val HEADER_COMPRESSED_ZSTD = "application/zstd"
        /**
         * Same value as HEADER_UNCOMPRESSED, so the encryption step leaves the content type
         * unchanged.
         */
        const val HEADER_COMPRESSED_ENCRYPT = "application/json"
        const val HEADER_UNCOMPRESSED = "application/json"
        const val COMPRESSION_FAILED = "Failed to compress JSON object"
        const val ENCRYPTION_FAILED = "Failed to encrypt JSON object"
        const val COMPRESSION_LEVEL = 4
    }

    override var exceptionMessage: String? = null
        private set

    /**
     * On failure the message reads "Failed to compress JSON object", followed by a newline, a tab
     * and the exception's own message when it has one.
     */
    override fun getCompressedContent(): ContentData {
        if (exceptionMessage != null) {
            return this
        }

        return try {
            val compressedData = dataCompressor.compressData(data, COMPRESSION_LEVEL)
            contentType = HEADER_COMPRESSED_ZSTD
            // Debug log for compression results
            debugCompressionLog(data, compressedData)
            // Replaced only after compressData returns, so a throwing compressor leaves the
            // original bytes and the JSON content type untouched.
            data = compressedData
            this
        } catch (e: Throwable) {
            exceptionMessage = COMPRESSION_FAILED
            e.message?.let { exceptionMessage += ":\n\t$it" }
            this
        }
    }

    override fun getEncryptionContent(): ContentData {
        if (exceptionMessage != null) {
            return this
        }

        return try {
            contentType = HEADER_COMPRESSED_ENCRYPT
            this
        } catch (e: Throwable) {
            exceptionMessage = ENCRYPTION_FAILED
            e.message?.let { exceptionMessage += ":\n\t$it" }
            this
        }
    }

    private fun debugCompressionLog(uncompressedData: ByteArray, compressedData: ByteArray) {
    }
}
