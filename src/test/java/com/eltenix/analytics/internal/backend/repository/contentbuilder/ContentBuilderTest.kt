/*
 * Checks how ContentBuilder turns a JSON string and Identifiers into a request: the body becomes a
 * zstd frame with its content type, and the ids become headers. The first test decompresses the
 * body using the size recorded in the frame and Base64-decodes the id headers. The second test
 * swaps in a compressor that throws, checks the plain-JSON fallback and its error text, and then
 * sends that uncompressed body through BackendRepository to a local BackendReplacement to show it
 * is still accepted.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.AnalyticsReport
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.backend.repository.HostResolver
import com.eltenix.analytics.internal.backend.repository.JsonParser
import com.eltenix.analytics.internal.datacompression.IDataCompressor
import com.eltenix.analytics.internal.datacompression.ZstdDataCompressor
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.stub.BackendReplacement
import com.github.luben.zstd.Zstd
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentBuilderTest {

    @Test
    fun contentIsZstdJsonWithBase64Ids() {
        // The non-ASCII characters make the round trip prove that UTF-8 is used both when encoding
        // and when decoding.
        val json = """{"events":[{"code":"ce","name":"ünïcode"}]}"""
        // A slash, a space and ü are values that a plain header could not carry unchanged, so
        // these ids are compared after Base64 decoding; eltenixId is a number and is checked
        // undecoded below.
        val ids = Identifiers(deviceId = "device/1", userId = "user ü", eltenixId = 42L)

        val request = ContentBuilder(ZstdDataCompressor()).getContent(json, ids)
        val content = request.content

        assertEquals(null, content.exceptionMessage)
        assertEquals("application/zstd", content.contentType)
        // getFrameContentSize reads the original length stored in the zstd frame header, and
        // decompress needs that length as its output size.
        val size = Zstd.getFrameContentSize(content.data).toInt()
        assertEquals(json, String(Zstd.decompress(content.data, size), Charsets.UTF_8))

        val headers = request.base64Headers
        val decode = { key: String -> String(Base64.getDecoder().decode(headers.getValue(key)), Charsets.UTF_8) }
        assertEquals("device/1", decode("DeviceId"))
        assertEquals("user ü", decode("UserId"))
        assertEquals("42", headers["EltenixId"])
        assertEquals("base64", headers["X-Id-Encoding"])
        // Comparing the exact key set makes an extra header fail the test, not only a missing one.
        assertEquals(setOf("DeviceId", "UserId", "EltenixId", "X-Id-Encoding"), headers.keys)
    }

    /** ContentData's fallback: when compression fails (no zstd library) the JSON goes as it is, and still arrives. */
    @Test
    fun failedCompressionSendsPlainJson() {
        val builder = ContentBuilder(object : IDataCompressor {
            // UnsatisfiedLinkError is an Error rather than an Exception, so this test passes only
            // if ContentBuilder's fallback catches failures of that kind too.
            override fun compressData(data: ByteArray, level: Int): ByteArray = throw UnsatisfiedLinkError("no zstd")
        })
        val json = """{"events":[{"code":"ce"}]}"""
        val content = builder.getContent(json, Identifiers(deviceId = "d")).content
        assertEquals("application/json", content.contentType)
        assertEquals(json, String(content.data, Charsets.UTF_8))
        // The message is the fixed prefix, then a newline and a tab, then the thrown error's
        // message.
        assertEquals("Failed to compress JSON object:\n\tno zstd", content.exceptionMessage)

        val server = BackendReplacement()
        try {
            val backend = BackendRepository(
                Network(), builder, JsonParser(), HostResolver(server.start(), emptyList()), RuntimeEnvironment.getApplication()
            )
            // server.start() returns the address handed to HostResolver, so the request goes to
            // the local replacement and its events can be read back.
            assertEquals(AnalyticsReport.Success, backend.sendAnalytics("app", BackendMessage(json, Identifiers(deviceId = "d")), "r"))
            assertEquals("d", server.eventsWithCode("ce").single().deviceId)
        } finally {
            // Stopping in finally frees the server even when an assertion above fails.
            server.stop()
        }
    }
}
