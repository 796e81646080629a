/*
 * The host-facing purchase calls, backed by the logic given to initialize.
 */
package com.eltenix.analytics.internal.modues.purchases

interface IPurchasesProxy : IPurchases {
    fun initialize(purchasesLogic: IPurchases)
}
