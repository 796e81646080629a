/*
 * Sends each backend request (analytics report, identification, receipt verification, A/B offer,
 * remote config, config) as a POST and turns the reply into a typed result, moving to another host
 * when a request fails at the connection level. Each public method passes executeWithHostFallback
 * a builder that takes a host and a handler for the response. classifyResponse decides whether to
 * stop for lack of internet, retry, or hand the response to the handler, and retryOnNextHost asks
 * hostResolver for the next host and calls back into executeWithHostFallback. Host state lives in
 * hostResolver and carries across calls. unwrapOrLog turns any remaining failure into each
 * method's own error value.
 */
package com.eltenix.analytics.internal.backend.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.core.content.ContextCompat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IContentBuilder
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.IRequestBuilder
import com.eltenix.analytics.internal.network.Response

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import org.json.JSONObject

internal class BackendRepository(
    private val network: INetwork,
    private val contentBuilder: IContentBuilder,
    private val jsonParser: IJsonParser,
    private val hostResolver: IHostResolver,
    private val context: Context,
) : IBackendRepository {

    private fun getAnalyticsEndPoint(): String = "/v2/analytics/report"

    private fun getConfigEndPoint(): String = "/v2/analytics/config"

    private fun getAbTestConfigPoint(): String = "/v2/remoteconfig/get"

    private fun getAbTestOfferPoint(): String = "/v2/remoteconfig/offer"

    private fun getIdentificationPoint(): String = "/v2/analytics/identification"

    private fun getVerifyPaymentEndPoint(): String = "/v2/verify/payment"

    /**
     * Maps the numeric status from the verification reply: 0 is valid, 1 is not valid, and 2 or
     * any other value, for example 7, is a server error.
     */
    private fun getReceiptStatus(status: Long): DTDReceiptStatus =
        when (status) {
            0L -> DTDReceiptStatus.ReceiptValid
            1L -> DTDReceiptStatus.ReceiptNotValid
            2L -> DTDReceiptStatus.ReceiptServerError
            else -> {
                DTDReceiptStatus.ReceiptServerError
            }
        }

    /**
     * Walks the cause chain looking for a network-level exception type, so a RuntimeException
     * wrapping an SSLException returns true on its second link. A null error returns false, the
     * seen set stops the walk on a cyclic chain, and the chain is cut off after 20 links.
     */
    private fun isConnectionError(error: Throwable?): Boolean {
        var cause = error
        val seen = hashSetOf<Throwable>()
        var attempts = 20
        // seen.add returns false for a throwable already visited, which ends the loop when a cause
        // points back into the chain.
        while (cause != null && attempts > 0 && seen.add(cause)) {
            when (cause) {
                is UnknownHostException,           // DNS resolution failed (hostname not found)
                is ConnectException,               // Could not connect to the server (server down/refused)
                is NoRouteToHostException,         // No route to the host (e.g. device has no data connection in airplane mode)
                is SocketTimeoutException,         // Connection or read/write timed out
                is InterruptedIOException,         // Generic interrupted I/O operation (includes timeouts)
                is SocketException,                // General socket-related errors (broken pipe, reset)
                is SSLException,                   // Error in establishing SSL connection (handshake, certs, etc.)
                is ProtocolException -> return true // Protocol-level error (e.g. invalid HTTP response)
            }
            cause = cause.cause
            attempts--
        }
        return false
    }

    /**
     * Returns true only when the active network has both the internet and the validated
     * capability, and false when there is no active network or no capabilities. It returns null
     * when ACCESS_NETWORK_STATE is not granted or the check throws, so callers must compare with
     * false rather than treat null as offline.
     */
    fun hasInternet(context: Context): Boolean? {
        try {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't check internet connection", e)
            return null
        }

        return null
    }

    /**
     * Sends one request to the current host and acts on the classified response. Retry goes
     * through retryOnNextHost, which calls this method again, so the number of attempts is bounded
     * by how many hosts the resolver switches to before it reports Exhausted. Only Proceed reaches
     * handleResponse, and NoInternet fails without touching host state.
     */
    private fun <T> executeWithHostFallback(
        requestBuilder: (host: String) -> IRequestBuilder,
        handleResponse: (Response) -> Result<T>
    ): Result<T> {
        // The host is read fresh on each call, so a recursive attempt after a switch builds its
        // request against the new host.
        val host = hostResolver.currentHost()

        val response = requestBuilder(host)
            .build()
            .send()

        return when (val action = classifyResponse(response)) {
            is ResponseAction.NoInternet -> Result.failure(Throwable("[Backend Module] No internet connection"))
            is ResponseAction.Retry -> retryOnNextHost(host, requestBuilder, handleResponse, action.ex)
            is ResponseAction.Proceed -> {
                // A response that counts as Proceed, including an HTTP error, clears the
                // resolver's exhaustion mark before the handler runs.
                hostResolver.clearExhaustion()
                handleResponse(response)
            }
        }
    }

    /**
     * A read error becomes NoInternet only when hasInternet is exactly false. Otherwise a
     * connection-type cause becomes Retry and any other read error goes on to the handler. HTTP
     * 451 is treated as the host being unavailable and is retried elsewhere, while every other
     * HTTP error code goes on to the handler.
     */
    private fun classifyResponse(response: Response): ResponseAction =
        when {
            response is Response.ResponseDataReadError -> {
                when {
                    // Comparing with false lets a null result, from a missing permission or a
                    // failed check, fall through to the cause check instead of stopping the
                    // request.
                    hasInternet(context) == false -> ResponseAction.NoInternet

                    isConnectionError(response.throwable) -> ResponseAction.Retry(response.throwable)

                    else -> ResponseAction.Proceed
                }
            }
            // 451 is the only status code that triggers a host switch; other error codes are left
            // for each method's handler to map.
            response is Response.ResponseError && response.responseCode == 451 -> {
                ResponseAction.Retry(Throwable("Host is unavailable (451 Unavailable For Legal Reasons)"))
            }

            else -> ResponseAction.Proceed
        }

    /**
     * Switched logs the move and sends again, and AlreadySwitched sends again to whatever host is
     * now current without logging. Exhausted returns the original error as the failure and logs
     * only when markExhaustionIfNeeded returns true. The message depends on whether the resolver
     * has fallback hosts at all.
     */
    private fun <T> retryOnNextHost(
        failedHost: String,
        requestBuilder: (host: String) -> IRequestBuilder,
        handleResponse: (Response) -> Result<T>,
        responseError: Throwable
    ): Result<T> =
        when (val result = hostResolver.switchToNextHost(failedHost)) {
            is HostSwitchResult.Switched -> {
                Logger.info("[Backend Module] Switched from ${result.from} to ${result.to}")
                executeWithHostFallback(requestBuilder, handleResponse)
            }
            is HostSwitchResult.AlreadySwitched -> {
                executeWithHostFallback(requestBuilder, handleResponse)
            }
            is HostSwitchResult.Exhausted -> {
                if (hostResolver.markExhaustionIfNeeded()) {
                    val msg = if (hostResolver.hasFallbacks) "[Backend Module] No more fallback hosts available" else "[Backend Module] Primary host unavailable"
                    Logger.error(msg)
                }
                Result.failure(responseError)
            }
        }

    /**
     * On success returns the value. On failure logs the exception message as a warning, skipping
     * the log when the message is null, and returns the fallback value.
     */
    private fun <T> unwrapOrLog(result: Result<T>, fallback: () -> T): T {
        if(result.isFailure) {
            result.exceptionOrNull()?.message?.let { msg -> Logger.warning("[Backend Module] $msg") }
        }

        // getOrElse calls fallback only for a failure, so the fallback value is built only when it
        // is needed.
        return result.getOrElse { fallback() }
    }

    // sealed type to represent internal branches
    sealed class ResponseAction {
        object Proceed : ResponseAction()
        object NoInternet : ResponseAction()
        /**
         * Carries the throwable that becomes the failure result if no other host is left to try.
         */
        data class Retry(val ex: Throwable) : ResponseAction()
    }

    // region Send Report
    override fun sendAnalytics(
        appId: String,
        message: BackendMessage,
        reportUuid: String
    ): AnalyticsReport {
        // Returns Success only for a ResponseResult. Any HTTP or read error, and any failure left
        // after host fallback, gives AnalyticsReport.Error.
        return unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { host ->
                    network
                        .post("$host${getAnalyticsEndPoint()}")
                        .apply {
                            setQueryParam("appId", appId)
                            setContent(contentBuilder.getContent(message.data, message.id))
                            // The report UUID is sent as the request identifier and also appears
                            // in both error logs below, tying a failure to its report.
                            setRequestIdentifier(reportUuid)
                        }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> AnalyticsReport.Success
                            is Response.ResponseError -> {
                                Logger.error(
                                    "[Backend Module] Failed to send Report [$reportUuid] with status code: ${response.responseCode} ${response.responseMessage}"
                                )
                                AnalyticsReport.Error
                            }

                            is Response.ResponseDataReadError -> {
                                Logger.error(
                                    "[Backend Module] Report [$reportUuid] submission failed: ${response.throwable.message}"
                                )
                                AnalyticsReport.Error
                            }

                            else -> {
                                AnalyticsReport.Error
                            }
                        }
                    )
                }
            ),
            { AnalyticsReport.Error }
        )
    }

    // endregion

    // region Get Backend UserData
    override fun requestBackendUserData(
        appId: String,
        message: BackendMessage
    ): BackendUserData {
        // This is the only method that keeps read errors apart (BackendUserDataNoConnection), maps
        // DoNotRetryIdentification, and carries the HTTP code and message. A NoInternet result or
        // running out of hosts does not reach the handler, so those cases end as plain
        // BackendUserDataError through the fallback, not NoConnection.
        return unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { host ->
                    network
                        .post("$host${getIdentificationPoint()}")
                        .apply {
                            setQueryParam("appId", appId)
                            setContent(contentBuilder.getContent(message.data, message.id))
                        }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> jsonParser.parseBackendUserData(response.result)
                            is Response.DoNotRetryIdentification -> DoNotRetryBackendUserData
                            is Response.ResponseDataReadError -> BackendUserDataNoConnection
                            is Response.ResponseError -> {
                                // Keeps the HTTP code and message in the result so the caller can
                                // decide from them what to do next.
                                BackendUserDataErrorWithResponse(
                                    response.responseCode,
                                    response.responseMessage
                                )
                            }

                            else -> {
                                BackendUserDataError
                            }
                        }
                    )
                }
            ),
            { BackendUserDataError }
        )
    }
    // endregion

    // region Get Verification result
    override fun sendVerifyReceipt(
        appId: String, message: BackendMessage,
    ): DTDVerifyResponse {
        // Parsing sits inside the handler's try block, so a malformed body or a missing status key
        // ends as ReceiptInternalError instead of throwing. An HTTP error gives
        // ReceiptServerError, any other non-result response gives ReceiptInternalError, and the
        // fallback after failed host retries also gives ReceiptInternalError.
        return unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { host ->
                    network
                        .post("$host${getVerifyPaymentEndPoint()}")
                        .apply {
                            setQueryParam("appId", appId)
                            setContent(contentBuilder.getContent(message.data, message.id))
                        }
                },
                handleResponse = {
                    response -> try {
                        val verifyResponse = when (response) {
                            is Response.ResponseResult -> {
                                val jsonObject = JSONObject(response.result)
                                // getLong throws when status is absent or not numeric, which the
                                // catch below turns into ReceiptInternalError.
                                val status: Long = jsonObject.getLong("status")
                                // isNull is true both for a missing key and for a JSON null, so
                                // either case yields an empty string.
                                val verificationResult: String = if (jsonObject.isNull("verificationResult")) "" else jsonObject.getString("verificationResult")
                                val result = DTDVerifyResponse(getReceiptStatus(status), verificationResult)
                                Logger.info("[Backend Module] Receipt verification result: \n\t$result")
                                result
                            }

                            is Response.ResponseError -> {
                                Logger.error("[Backend Module] Failed to send receipt, status code: ${response.responseCode}")
                                // The verification text is null here, unlike a parsed reply where
                                // it is at least an empty string.
                                DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null)
                            }

                            else -> {
                                Logger.error("[Backend Module] Failed to send receipt")
                                DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
                            }
                        }
                        Result.success(verifyResponse)

                    } catch (e: Exception) {
                        // Any exception from parsing the body lands here. It is still wrapped as a
                        // success, so unwrapOrLog returns this value instead of its fallback and
                        // logs no warning.
                        Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", e)
                        Result.success(DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null))
                    }
                }
            ),
            {DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)}
        )
    }

    // endregion

    // region Get Offer
    override fun requestABTestOffer(
        appId: String, message: BackendMessage
    ): AbTestOffer {
        // A ResponseResult is parsed by jsonParser. An HTTP error is logged with its code and
        // message and gives OfferErr, as do any other response and a failure left after host
        // fallback.
        return unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { host ->
                    network
                        .post("$host${getAbTestOfferPoint()}")
                        .apply {
                            setQueryParam("appId", appId)
                            setContent(contentBuilder.getContent(message.data, message.id))
                        }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> jsonParser.parseAbTestOffer(response.result)
                            is Response.ResponseError -> {
                                Logger.error("[Backend Module] " + response.responseCode + " " + response.responseMessage)
                                OfferErr
                            }

                            else -> {
                                OfferErr
                            }
                        }
                    )
                }
            ),
            { OfferErr }
        )
    }
    // endregion

    // region Get RemoteConfig
    override fun requestABTestConfig(
        appId: String, message: BackendMessage
    ): RemoteConfigSealedClass {
        // Same shape as the offer request: the parsed remote config on success, and
        // RemoteConfigErr for HTTP errors, other responses and failures left after host fallback.
        return unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { host ->
                    network
                        .post("$host${getAbTestConfigPoint()}")
                        .apply {
                            setQueryParam("appId", appId)
                            setContent(contentBuilder.getContent(message.data, message.id))
                        }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> jsonParser.parseRemoteConfig(response.result)
                            is Response.ResponseError -> {
                                Logger.error("[Backend Module] " + response.responseCode + " " + response.responseMessage)
                                RemoteConfigErr
                            }

                            else -> {
                                RemoteConfigErr
                            }
                        }
                    )
                }
            ),
            { RemoteConfigErr }
        )
    }
    // endregion

    // region Get Config
    override fun requestConfig(
        appId: String, message: BackendMessage
    ): BackendConfig {
        // The parsed BackendConfig on success. Only HTTP errors are logged, and every non-result
        // outcome, including a failure left after host fallback, gives ConfigErr.
        return unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { host ->
                    network
                        .post("$host${getConfigEndPoint()}")
                        .apply {
                            setQueryParam("appId", appId)
                            setContent(contentBuilder.getContent(message.data, message.id))
                        }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> jsonParser.parseConfig(
                                response.result
                            )

                            is Response.ResponseError -> {
                                Logger.error(
                                    "[Backend Module] " + response.responseCode + " " + response.responseMessage
                                )
                                ConfigErr
                            }

                            else -> {
                                ConfigErr
                            }
                        }
                    )
                }
            ),
            { ConfigErr }
        )
    }
    // endregion
}
