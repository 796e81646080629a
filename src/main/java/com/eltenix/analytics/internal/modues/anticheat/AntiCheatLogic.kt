/*
 * Verifies a receipt by asking the factory's anti-cheat service for its status. It passes that
 * response straight to the completion handler, on the calling thread and without catching errors.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.services.IAntiCheatService

internal class AntiCheatLogic(
  serviceFactory: IServicesFactory,
) : IAntiCheatLogic {

  private var antiCheatService: IAntiCheatService = serviceFactory.antiCheatService

  override fun verifyPaymentWithCompletion(
    receipt: Receipt,
    completionHandler: (DTDVerifyResponse) -> Unit
  ) = completionHandler(
    antiCheatService.receiveReceiptStatus(receipt)
  )
}
