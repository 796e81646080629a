/*
 * Records whether an order's auto payment or currency payment was already marked, so callers can
 * skip orders seen before.
 */
package com.eltenix.analytics.internal.services.purchases

/**
 * The order ids already reported for the active project.
 */
internal interface IPurchasesService {
    fun isAutoPaymentMarked(orderId: String): Boolean

    fun isCurrencyPaymentMarked(orderId: String): Boolean

    fun markAutoPayment(orderId: String)

    fun markCurrencyPayment(orderId: String)
}
