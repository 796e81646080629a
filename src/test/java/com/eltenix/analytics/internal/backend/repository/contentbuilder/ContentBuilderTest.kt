package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.datacompression.ZstdDataCompressor
import com.github.luben.zstd.Zstd
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentBuilderTest {

    @Test
    fun contentIsZstdJsonWithBase64Ids() {
        val json = """{"events":[{"code":"ce","name":"ünïcode"}]}"""
        val ids = Identifiers(deviceId = "device/1", userId = "user ü", eltenixId = 42L)

        val request = ContentBuilder(ZstdDataCompressor()).getContent(json, ids)
        val content = request.content

        assertEquals(null, content.exceptionMessage)
        assertEquals("application/zstd", content.contentType)
        val size = Zstd.getFrameContentSize(content.data).toInt()
        assertEquals(json, String(Zstd.decompress(content.data, size), Charsets.UTF_8))

        val headers = request.base64Headers
        val decode = { key: String -> String(Base64.getDecoder().decode(headers.getValue(key)), Charsets.UTF_8) }
        assertEquals("device/1", decode("DeviceId"))
        assertEquals("user ü", decode("UserId"))
        assertEquals("42", headers["EltenixId"])
        assertEquals("base64", headers["X-Id-Encoding"])
        assertEquals(setOf("DeviceId", "UserId", "EltenixId", "X-Id-Encoding"), headers.keys)
    }
}
