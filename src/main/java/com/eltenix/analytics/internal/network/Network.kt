/*
 * Sends POSTs in two steps. post returns a builder that collects query parameters, content and a
 * request id, and build bakes the encoded query into the URL. Each send opens its own connection,
 * writes the body and maps the outcome to a Response: a 2xx status gives the body text, and a 403
 * from the identification path gives DoNotRetryIdentification. Any other status gives
 * ResponseError, and an exception gives ResponseDataReadError.
 */
package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder

/**
 * POSTs over HttpURLConnection, through the HTTP proxy of [API.TEST_PROXY_URL] when it is set.
 */
internal class Network : INetwork {
    override fun post(url: String): IRequestBuilder = RequestBuilder(url)

    companion object {
        /** The report id goes in this header. */
        const val REQUEST_ID_HEADER = "X-Request-Id"

        /** The identification endpoint answers this status when the request must not be repeated. */
        const val DO_NOT_RETRY_IDENTIFICATION_STATUS = 403
        private const val IDENTIFICATION_PATH = "/v2/analytics/identification"
        // Both timeouts are in milliseconds: 15 s to connect and 30 s to read. Exceeding either
        // throws a SocketTimeoutException, which send turns into a ResponseDataReadError.
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
    }

    private class RequestBuilder(private val url: String) : IRequestBuilder {
        private val query = linkedMapOf<String, String>()
        private var content: IRequestContent? = null
        private var requestId: String? = null

        override fun setQueryParam(name: String, value: String) {
            query[name] = value
        }

        override fun setContent(content: IRequestContent) {
            this.content = content
        }

        override fun setRequestIdentifier(id: String) {
            requestId = id
        }

        override fun build(): IRequest {
            // Names and values are form-encoded as UTF-8, e.g. "a b&c" becomes "a+b%26c", so a
            // value cannot break the query.
            val params = query.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
            // Joins with & when the URL already has a query, e.g. ".../x?v=1" plus b=2 gives
            // ".../x?v=1&b=2". With no parameters the URL is left unchanged.
            val fullUrl = if (params.isEmpty()) url else url + (if ('?' in url) "&" else "?") + params
            return Request(fullUrl, content, requestId)
        }

        private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")
    }

    private class Request(
        private val url: String,
        private val content: IRequestContent?,
        private val requestId: String?
    ) : IRequest {
        override fun send(): Response = try {
            val connection = open()
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.doOutput = true
                val body = content?.content
                body?.let { connection.setRequestProperty("Content-Type", it.contentType) }
                content?.base64Headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                requestId?.let { connection.setRequestProperty(REQUEST_ID_HEADER, it) }
                // With no content an empty array is written, so the POST still goes out with a
                // zero-length body.
                connection.outputStream.use { it.write(body?.data ?: ByteArray(0)) }
                // Reading responseCode sends the request and waits for the status. A status line
                // that cannot be parsed gives -1, which falls through to ResponseError.
                val code = connection.responseCode
                when {
                    code in 200..299 ->
                        Response.ResponseResult(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    // URL.path leaves out the query, so query parameters do not spoil the match. A
                    // 403 from any other path stays an ordinary ResponseError.
                    code == DO_NOT_RETRY_IDENTIFICATION_STATUS && URL(url).path.endsWith(IDENTIFICATION_PATH) ->
                        Response.DoNotRetryIdentification
                    else -> Response.ResponseError(code, connection.responseMessage)
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Exceptions from parsing the URLs, opening, writing or reading all end here, so send
            // returns a Response for them.
            Response.ResponseDataReadError(e)
        }

        /** A proxy URL without a scheme is read as http://host:port. */
        private fun open(): HttpURLConnection {
            // Read on every send, so a changed value applies from the next request on. An empty
            // value means a direct connection.
            val proxyUrl = API.TEST_PROXY_URL
            if (proxyUrl.isEmpty()) return URL(url).openConnection() as HttpURLConnection
            val proxy = URL(if ("://" in proxyUrl) proxyUrl else "http://$proxyUrl")
            // Without a port, the scheme's default applies: 80 for http, 443 for https. The proxy
            // type stays HTTP either way.
            val port = if (proxy.port == -1) proxy.defaultPort else proxy.port
            return URL(url).openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.host, port))) as HttpURLConnection
        }
    }
}
