/*
 * Guards the purchases API until an implementation is attached through initialize. Each call is
 * wrapped in QueueManager.runIncoming, and the null check on purchasesLogic happens inside that
 * block, when it runs, not when the caller invokes the method. Payment and history calls validate
 * their arguments with ValidatorRules, consult Validator.isExcluded with a short key per method,
 * and forward only the validated values to the attached IPurchases.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class PurchasesProxy : IPurchasesProxy {
    /**
     * Null until initialize is called; nothing here clears it, so a later initialize replaces the
     * instance.
     */
    private var purchasesLogic: IPurchases? = null

    /**
     * Performs no check itself; it only logs an error naming the method that was called before
     * initialization.
     */
    private fun validateInitialization(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    override fun initialize(purchasesLogic: IPurchases) {
        this.purchasesLogic = purchasesLogic
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            // With no logic attached, the callback receives false and nothing is logged, unlike
            // isRestoreTransactionHistoryRequired.
            purchasesLogic?.isNeedRestoreHistory(callBack) ?: callBack.invoke(false)
        }
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            // The callback is answered with false before the error is logged, so the caller still
            // gets an answer without an attached logic.
            if (purchasesLogic == null) {
                block(false)
                validateInitialization("isRestoreTransactionHistoryRequired")
                return@runIncoming
            }
            purchasesLogic?.isRestoreTransactionHistoryRequired(block)
        }
    }

    override fun autoPurchaseIsInitialized() {
        // Does nothing if no logic is attached, so the flag from this call is not applied to a
        // logic attached later.
        QueueManager.runIncoming { purchasesLogic?.autoPurchaseIsInitialized() }
    }

    override fun autoPayment(
        orderId: String,
        price: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    ) {
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("autoPayment")
                return@runIncoming
            }
            // Payment type 0 is validated as a purchase, any other as a subscription
            val eventName = if(paymentType == 0) "AutoPurchasePayment" else "AutoSubscriptionPayment"
            // A null result means validation rejected the payment and it is dropped. Otherwise the
            // validated orderId, price, productId and currencyCode replace the raw arguments,
            // while purchaseToken and paymentType pass through unchanged.
            val validatedData = ValidatorRules.validatePayment(eventName, orderId, price, productId, currencyCode)
            if (validatedData == null) return@runIncoming
            // The exclusion check runs only after validation has succeeded; each method passes its
            // own key.
            if(Validator.isExcluded("ap", null)) return@runIncoming
            purchasesLogic?.autoPayment(
                validatedData.orderId,
                validatedData.price,
                validatedData.productId,
                purchaseToken,
                validatedData.currencyCode,
                paymentType
            )
        }
    }

    override fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("realCurrencyPayment")
                return@runIncoming
            }
            val validatedData = ValidatorRules.validatePayment("RealCurrencyPayment", orderId, price, productId, currencyCode)
            if (validatedData == null) return@runIncoming
            if(Validator.isExcluded("rp", null)) return@runIncoming
            purchasesLogic?.realCurrencyPayment(validatedData.orderId, validatedData.price, validatedData.productId, validatedData.currencyCode)
        }
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("subscriptionHistory")
                return@runIncoming
            }
            // A null list means the history failed validation, and the call ends without logging
            // anything here.
            val validatedPurchaseList = ValidatorRules.validateSubscriptionHistory(purchaseList)
            if(validatedPurchaseList != null)
            {
                if(Validator.isExcluded("sbsr", null)) return@runIncoming
                // The validated JSON objects are serialized back to strings to match the
                // List<String> parameter, and PurchasesLogic parses each one again with
                // JSONObject.
                val eventList = ArrayList<String>()
                validatedPurchaseList.forEach { jsonObject ->
                    eventList.add(jsonObject.toString())
                }
                purchasesLogic?.subscriptionHistory(eventList)
            }
        }
    }

    override fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("subscriptionPayment")
                return@runIncoming
            }
            // Validated under the event name SubscriptionPayment, then follows the same order as
            // realCurrencyPayment: validate, check exclusion, forward.
            val validatedData = ValidatorRules.validatePayment("SubscriptionPayment", orderId, price, productId, currencyCode)
            if (validatedData == null) return@runIncoming
            if(Validator.isExcluded("sbs", null)) return@runIncoming
            purchasesLogic?.subscriptionPayment(validatedData.orderId, validatedData.price, validatedData.productId, validatedData.currencyCode)
        }
    }
}
