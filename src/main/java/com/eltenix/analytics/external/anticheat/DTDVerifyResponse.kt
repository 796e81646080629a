package com.eltenix.analytics.external.anticheat

/**
 * verificationResult is the backend's own text, and null when no answer was read.
 */
data class DTDVerifyResponse(
    val status: DTDReceiptStatus,
    val verificationResult: String?
)
