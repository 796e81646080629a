/*
 * The result type of the identification request; JsonParser builds it from the answer body.
 */
package com.eltenix.analytics.internal.backend.repository

/**
 * The answer to an identification request: [SummaryBackendData] or one of the failures below.
 */
internal sealed class BackendUserData

/**
 * The backend asked not to repeat the identification request.
 */
internal object DoNotRetryBackendUserData : BackendUserData()

internal object BackendUserDataNoConnection : BackendUserData()

/**
 * Carries the response code and message of a failed answer.
 */
internal class BackendUserDataErrorWithResponse(
    val responseCode: Int,
    val responseMessage: String?
) : BackendUserData()

/**
 * JsonParser returns this when the body cannot be read as the expected JSON.
 */
internal object BackendUserDataError : BackendUserData()
