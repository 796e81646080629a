/*
 * Carries one request's JSON string and id headers and offers them as raw headers, as headers with
 * the listed ids base64-encoded, or as a body run through the ContentData chain. Nothing is
 * cached, so each read of base64Headers or content builds its result anew.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import android.util.Base64
import com.eltenix.analytics.internal.datacompression.IDataCompressor
import com.eltenix.analytics.internal.logger.Logger

class RequestContent(
    private val data: String,
    private var headers: Map<String, String>,
    private val dataCompressor: IDataCompressor
) : IRequestContent {
    /**
     * Only these headers are base64-encoded by base64Headers. The Eltenix ids, timestamp and
     * X-Id-Encoding pass through unchanged.
     */
    private val encodingKeys = arrayOf(
        ContentBuilder.KEY_DEVICE_ID,
        ContentBuilder.KEY_PREVIOUS_DEVICE_ID,
        ContentBuilder.KEY_USER_ID,
        ContentBuilder.KEY_PREVIOUS_USER_ID,
        ContentBuilder.KEY_PLATFORM_KEY
    )

    override val prettyJson: String
        get() = data

    /**
     * Base64.DEFAULT breaks its output into lines and ends it with a newline, which a header value
     * can't carry, so every newline is stripped; for example "abc" becomes "YWJj".
     */
    private fun base64Encode(text: String): String? {
        return try {
            val byteArray = text.toByteArray(Charsets.UTF_8)
            Base64.encodeToString(byteArray, Base64.DEFAULT)
                .replace("\n", "")
        } catch (e: Exception) {
            Logger.error("Can't encode header to base64 string [$text]", e)
            null
        }
    }

    override val base64Headers: Map<String, String>
        get() {
            val result = linkedMapOf<String, String>()
            for ((k, v) in headers) {
                if (encodingKeys.contains(k)) {
                    // If encoding fails the raw value is used instead, so a key never goes missing
                    // from the result.
                    base64Encode(v)?.let { result[k] = it } ?: run { result[k] = v }
                } else {
                    result[k] = v
                }
            }
            return result
        }

    override val header: Map<String, String>
        get() = headers

    /**
     * The encryption step runs first, then compression, so on success the content type ends as
     * application/zstd.
     */
    override val content: IContentData
        get() = ContentData(
            dataCompressor,
            data.toByteArray(Charsets.UTF_8),
            ContentData.HEADER_UNCOMPRESSED
        )
            .getEncryptionContent()
            .getCompressedContent()

    override fun isEmpty(): Boolean {
        return data.isEmpty()
    }
}
