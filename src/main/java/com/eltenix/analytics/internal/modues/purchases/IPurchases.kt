/*
 * Reports purchases and subscriptions, and answers whether the purchase history needs restoring.
 * autoPayment carries a purchase token and a numeric payment type. realCurrencyPayment and
 * subscriptionPayment name the kind by their method instead.
 */
package com.eltenix.analytics.internal.modues.purchases

interface IPurchases {
    /**
     * paymentType 0 is a purchase, any other value a subscription.
     */
    fun autoPayment(
        orderId: String,
        price: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    )

    fun autoPurchaseIsInitialized()

    fun isNeedRestoreHistory(callBack: (Boolean) -> Unit)

    fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit)

    fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String)

    /**
     * Each item is a purchase as a JSON object string.
     */
    fun subscriptionHistory(purchaseList: List<String>)

    fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String)
}
