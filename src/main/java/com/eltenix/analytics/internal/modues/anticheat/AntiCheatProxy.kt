/*
 * Checks that the three strings given to verifyPaymentWithCompletion are non-empty and forwards
 * them as a Receipt to the anti-cheat logic, all inside QueueManager.runAntiCheatQueue. The
 * completion handler is answered on every path: with the logic's result, with ReceiptNotValid when
 * any check fails, or with ReceiptInternalError when initialize has not yet supplied the logic.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator

class AntiCheatProxy : IAntiCheatProxy {

  private var antiCheatLogic: IAntiCheatLogic? = null

  private val method = "AntiCheat"
  private val receiptArg = "The receipt name argument value"
  private val signatureArg = "The signature name argument value"
  private val publicKeyArg = "The publicKey name argument value"

  override fun initialize(antiCheatLogic: IAntiCheatLogic) {
    this.antiCheatLogic = antiCheatLogic
  }

  override fun verifyPaymentWithCompletion(
    receipt: String,
    signature: String,
    publicKey: String,
    completionHandler: (DTDVerifyResponse) -> Unit
  ) {
    QueueManager.runAntiCheatQueue {
      antiCheatLogic?.let { logic ->

        // Every argument is validated so that each invalid one gets reported
        val receiptValid = Validator.notNullOrEmpty(method, receiptArg, receipt)
        // Validator is called before the &&, so the signature is still checked when the receipt
        // has already failed; for example, an empty receipt and an empty signature give two
        // reports and false.
        val signatureValid = Validator.notNullOrEmpty(method, signatureArg, signature) && receiptValid
        if (Validator.notNullOrEmpty(method, publicKeyArg, publicKey) && signatureValid) {

          val verifyReceipt = Receipt(receipt = receipt, signature = signature, publicKey = publicKey)
          logic.verifyPaymentWithCompletion(verifyReceipt, completionHandler)
        } else {
          // Reached when any of the three checks returned false; the logic is not called.
          completionHandler(
            DTDVerifyResponse(DTDReceiptStatus.ReceiptNotValid, null)
          )
        }

      } ?: run {
        Logger.error("In the verifyPayment method an error has occurred: The SDK is not initialized yet!")

        completionHandler(
          DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        )
      }
    }
  }
}
