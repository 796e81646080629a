/*
 * Contract for per-level currency tallies: add an amount, read capped name-to-total maps for
 * spent, earned or bought, and remove for the active user, for a list of users or for all.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource

/**
 * The currencies spent, earned and bought by the active user on the current level.
 */
internal interface ILevelResourceService {
    fun addLevelResource(resource: LevelResource)

    /**
     * Currency name to amount, for at most quantity currencies.
     */
    fun getSpendResources(quantity: Int): Map<String, Long>

    fun getEarnedResources(quantity: Int): Map<String, Long>

    fun getBoughtResources(quantity: Int): Map<String, Long>

    fun removeResourcesForActiveUser()

    fun removeAllResources()

    fun removeInactiveUsers(users: List<User>)
}
