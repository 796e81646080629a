/*
 * Every outcome of a request as one sealed type, so a when over it must cover success, a failed
 * status, a failed exchange and the identification refusal.
 */
package com.eltenix.analytics.internal.network

internal sealed class Response {
    /**
     * A successful status with the body read as text.
     */
    data class ResponseResult(val result: String) : Response()

    /**
     * Any status that is not a success.
     */
    data class ResponseError(val responseCode: Int, val responseMessage: String?) : Response()

    /**
     * The request could not be sent or its answer not read.
     */
    data class ResponseDataReadError(val throwable: Throwable) : Response()

    /**
     * The identification endpoint answered that the request must not be repeated.
     */
    object DoNotRetryIdentification : Response()
}
