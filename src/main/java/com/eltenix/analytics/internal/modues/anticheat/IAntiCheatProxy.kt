/*
 * The host passes the raw receipt, signature and public key as strings. The logic given to
 * initialize takes a parsed Receipt instead.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse

interface IAntiCheatProxy {
    fun initialize(antiCheatLogic: IAntiCheatLogic)

    /**
     * The handler is called once per call, on the anti-cheat queue.
     */
    fun verifyPaymentWithCompletion(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (DTDVerifyResponse) -> Unit
    )
}
