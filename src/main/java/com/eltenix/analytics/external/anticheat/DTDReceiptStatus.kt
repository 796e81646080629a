/*
 * The outcome of a receipt check, as carried in DTDVerifyResponse's status.
 */
package com.eltenix.analytics.external.anticheat

/**
 * ServerError: the backend failed or answered with an error. InternalError: the SDK could not send
 * the receipt or read the answer, or it is not initialized.
 */
enum class DTDReceiptStatus {
    ReceiptValid,
    ReceiptNotValid,
    ReceiptServerError,
    ReceiptInternalError
}
