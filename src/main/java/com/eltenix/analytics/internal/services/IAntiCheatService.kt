/*
 * Contract for receipt verification that returns the backend's answer directly; AntiCheatService
 * implements it.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.modues.anticheat.Receipt

internal interface IAntiCheatService {
    /**
     * Asks the backend, on the calling thread, whether the receipt is valid.
     */
    fun receiveReceiptStatus(receipt: Receipt): DTDVerifyResponse
}
