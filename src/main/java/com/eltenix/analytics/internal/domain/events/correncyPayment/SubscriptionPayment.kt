package com.eltenix.analytics.internal.domain.events.correncyPayment

/**
 * A subscription paid with real money: a real currency payment under its own code. Each order id is
 * reported once.
 */
class SubscriptionPayment(
    sessionId: Long,
    level: Int,
    price: Double,
    orderId: String,
    productId: String,
    currencyCode: String,
    inProgress: List<String>?
) : RealCurrencyPayment(sessionId, level, price, orderId, productId, currencyCode, inProgress, "sbs")
