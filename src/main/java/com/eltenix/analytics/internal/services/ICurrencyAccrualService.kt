/*
 * Contract for storing currency accruals and reading them back as per-currency, per-source totals,
 * with removal by user, for the active user, for a list of users or for all.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource

/**
 * The accruals not yet reported, per user. A null user means the active user.
 */
internal interface ICurrencyAccrualService {
    /**
     * Whether the active user has accruals not yet reported.
     */
    val isContainsCurrencyAccrual: Boolean

    /**
     * The time of the user's newest accrual, or null when there is none.
     */
    fun getLastCreatedTime(user: User): Long?

    /**
     * Currency name to source to amount, for at most quantity currencies.
     */
    fun getEarnedResources(quantity: Int, user: User?): Map<String, Map<String, Long>>

    /**
     * Same map shape and quantity cap as getEarnedResources, for bought accruals.
     */
    fun getBoughtResources(quantity: Int, user: User?): Map<String, Map<String, Long>>

    /**
     * CurrencyAccrualService reassigns the resource to the active user before storing it.
     */
    fun addCurrencyAccrual(resource: CurrencyAccrualResource)

    fun removeResources(user: User)

    fun removeResourcesForActiveUser()

    fun removeAllResources()

    fun removeInactiveUsers(users: List<User>)
}
