/*
 * Tallies the currency amounts the active user spent, earned or bought. addLevelResource finds the
 * active user's rows of the resource's type and either inserts the resource or adds to the
 * matching row. The getters read these rows back as name-to-total maps capped at a currency count.
 * Reads and writes go through whoever is active, so a user switch changes which tallies are seen;
 * removeAllResources clears every user's rows.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.byId

/**
 * Keeps one row per user, type and currency in levelResource, adding each new amount to it.
 */
internal class LevelResourceService(
    private val stateManager: IStateManager,
    private val levelResourceRepository: IRepository
) : ILevelResourceService {

    override fun addLevelResource(resource: LevelResource) {
        // The passed resource is modified, taking the active user's row id before it may be
        // inserted.
        resource.userId = stateManager.activeUser.idKey
        // The query already filters by user and type, so only the name is compared; the first
        // match is used.
        val stored = resources(resource.type).find { it.name == resource.name }
        // Example: stored Spent gold 30 plus Spent gold 20 becomes 50; unlike currency accruals,
        // there is no timestamp to update.
        if (stored == null) levelResourceRepository.insert(resource)
        else levelResourceRepository.update(
            byId(stored.idKey),
            stored.copy(amount = stored.amount + resource.amount)
        )
    }

    override fun getSpendResources(quantity: Int) = totals(LevelResourceType.Spent, quantity)

    override fun getEarnedResources(quantity: Int) = totals(LevelResourceType.Earned, quantity)

    override fun getBoughtResources(quantity: Int) = totals(LevelResourceType.Bought, quantity)

    override fun removeResourcesForActiveUser() =
        levelResourceRepository.delete(listOf(EventParam("userId", SqlValue.Long(stateManager.activeUser.idKey))))

    override fun removeAllResources() = levelResourceRepository.deleteAll()

    override fun removeInactiveUsers(users: List<User>) =
        levelResourceRepository.deleteByUserIds(users.map { it.idKey })

    /**
     * With more than quantity currencies, the first stored are kept.
     */
    private fun totals(type: LevelResourceType, quantity: Int): Map<String, Long> =
        resources(type).groupBy { it.name }.entries.take(quantity.coerceAtLeast(0))
            .associate { (name, rows) -> name to rows.sumOf { it.amount } }

    private fun resources(type: LevelResourceType) = levelResourceRepository.getAll(
        LevelResource.columnsTypes,
        listOf(
            EventParam("userId", SqlValue.Long(stateManager.activeUser.idKey)),
            EventParam("type", SqlValue.Long(type.value))
        )
    ).filterIsInstance<LevelResource>()
}
