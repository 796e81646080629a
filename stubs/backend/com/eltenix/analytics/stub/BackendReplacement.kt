/*
 * Stands in for the Eltenix analytics backend (statgw.eltenix.com), which cannot be reached here: a
 * small HTTP server on 127.0.0.1 for the tests and the example. It unpacks each request (zstd body,
 * base64 id headers) and does each endpoint's work from it: /v2/analytics/report stores the events
 * with the sender's ids, /v2/analytics/config serves [BackendReplacement.config], and
 * /v2/analytics/identification assigns an eltenixId per DeviceId. [BackendReplacement.route] adds
 * the other endpoints. It can answer HTTP 451 or drop connections, to exercise host fallback.
 */
package com.eltenix.analytics.stub

import com.github.luben.zstd.Zstd
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * One event of a received report, with the DeviceId/UserId headers decoded, the report's marker and
 * its request id (the report's uuid).
 */
class ReceivedEvent(
    val deviceId: String,
    val userId: String?,
    val json: JSONObject,
    val marker: JSONObject? = null,
    val requestId: String? = null
) {
    val code: String get() = json.optString("code")
}

class BackendReplacement {
    /** Served as the body of /v2/analytics/config. */
    @Volatile
    var config: JSONObject = JSONObject()

    /** The userData that /v2/analytics/identification answers with. */
    @Volatile
    var userData: JSONObject = JSONObject()

    /** Every request is answered with HTTP 451. */
    @Volatile
    var failWith451 = false

    /** Every connection is closed without an answer. */
    @Volatile
    var dropConnections = false

    private val received = CopyOnWriteArrayList<ReceivedEvent>()
    private val paths = CopyOnWriteArrayList<String>()
    val events: List<ReceivedEvent> get() = received

    /** Paths of the requests answered, in order (not those refused by a switch). */
    val requests: List<String> get() = paths

    private val routes = ConcurrentHashMap<String, (Map<String, String>, JSONObject) -> Pair<Int, String>>()
    private val eltenixIds = ConcurrentHashMap<String, Long>()
    private val crossPlatformIds = ConcurrentHashMap<String, Long>()
    private val nextId = AtomicLong(1000L)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var port = 0

    init {
        route(REPORT) { headers, body -> storeReport(headers, body) }
        route(CONFIG) { _, _ -> 200 to config.toString() }
        route(IDENTIFICATION) { headers, _ -> identify(headers) }
    }

    /**
     * Starts on any free port the first time, the same port again after [stop], and returns
     * "http://127.0.0.1:<port>".
     */
    @Synchronized
    fun start(): String {
        val pool = Executors.newCachedThreadPool { Thread(it, "BackendReplacement").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        executor = pool
        this.port = http.address.port
        return "http://127.0.0.1:${this.port}"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Answers requests to [path] with the handler's (status, body); the headers are decoded. */
    fun route(path: String, handler: (headers: Map<String, String>, body: JSONObject) -> Pair<Int, String>) {
        routes[path] = handler
    }

    fun eventsWithCode(code: String): List<ReceivedEvent> = received.filter { it.code == code }

    /** The eltenixId assigned to [deviceId], or null before its identification. */
    fun eltenixIdOf(deviceId: String): Long? = eltenixIds[deviceId]

    private fun handle(exchange: HttpExchange) {
        try {
            if (dropConnections) return
            if (failWith451) return respond(exchange, 451, "{}")
            val path = exchange.requestURI.path
            val handler = routes[path] ?: return respond(exchange, 404, "{}")
            val (status, body) = try {
                handler(readHeaders(exchange), readBody(exchange))
            } catch (e: Exception) {
                400 to JSONObject().put("error", e.toString()).toString()
            }
            paths.add(path)
            respond(exchange, status, body)
        } finally {
            exchange.close()
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The ids the handlers read, under ContentBuilder's names, base64-decoded when X-Id-Encoding says so, and the request id. */
    private fun readHeaders(exchange: HttpExchange): Map<String, String> {
        val request = exchange.requestHeaders
        val base64 = request.getFirst("X-Id-Encoding") == "base64"
        val headers = mutableMapOf<String, String>()
        for (name in ENCODED + PLAIN) {
            val value = request.getFirst(name) ?: continue
            headers[name] = if (base64 && name in ENCODED) String(Base64.getDecoder().decode(value), Charsets.UTF_8) else value
        }
        return headers
    }

    private fun readBody(exchange: HttpExchange): JSONObject {
        var bytes = exchange.requestBody.readBytes()
        if (exchange.requestHeaders.getFirst("Content-Type") == "application/zstd") {
            bytes = Zstd.decompress(bytes, Zstd.getFrameContentSize(bytes).toInt())
        }
        val text = String(bytes, Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun storeReport(headers: Map<String, String>, body: JSONObject): Pair<Int, String> {
        val deviceId = headers["DeviceId"] ?: return 400 to """{"error":"no DeviceId"}"""
        val events = body.getJSONArray("events")
        val marker = body.optJSONObject("marker")
        val report = (0 until events.length()).map { ReceivedEvent(deviceId, headers["UserId"], events.getJSONObject(it), marker, headers["X-Request-Id"]) }
        received.addAll(report)
        return 200 to JSONObject().put("received", report.size).toString()
    }

    /** The cross-platform id follows the UserId when there is one, else the device. */
    private fun identify(headers: Map<String, String>): Pair<Int, String> {
        val deviceId = headers["DeviceId"] ?: return 400 to """{"error":"no DeviceId"}"""
        val eltenixId = eltenixIds.computeIfAbsent(deviceId) { nextId.incrementAndGet() }
        val crossId = crossPlatformIds.computeIfAbsent(headers["UserId"] ?: "device:$deviceId") { nextId.incrementAndGet() }
        return 200 to JSONObject()
            .put("eltenixId", eltenixId)
            .put("crossPlatformEltenixId", crossId)
            .put("timestamp", System.currentTimeMillis())
            .put("userData", userData)
            .toString()
    }

    companion object {
        const val REPORT = "/v2/analytics/report"
        const val CONFIG = "/v2/analytics/config"
        const val IDENTIFICATION = "/v2/analytics/identification"
        private val ENCODED = listOf("DeviceId", "UserId")
        private val PLAIN = listOf("X-Request-Id")
    }
}
