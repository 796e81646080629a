/*
 * Checks a payment receipt that arrives already parsed as a Receipt, and answers through a
 * handler.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse

interface IAntiCheatLogic {
    /**
     * The handler is called once per call.
     */
    fun verifyPaymentWithCompletion(receipt: Receipt, completionHandler: (DTDVerifyResponse) -> Unit)
}
