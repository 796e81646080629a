/*
 * Keeps currency accruals as running totals and reads them back grouped. Because
 * addCurrencyAccrual merges into an existing row, each row holds a sum. The earned and bought
 * getters regroup one user's rows into currency-to-source-to-amount maps, capped at a currency
 * count. Reads and deletes filter by the user's row id, except removeAllResources.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.byId

/**
 * Keeps one row per user, type, currency and source in currencyAccrualResources: a new accrual
 * adds its amount to the row and becomes the row's last created time.
 */
internal class CurrencyAccrualService(
    private val stateManager: IStateManager,
    private val currencyAccrualRepository: IRepository
) : ICurrencyAccrualService {

    override val isContainsCurrencyAccrual: Boolean
        get() = resources(stateManager.activeUser).isNotEmpty()

    /**
     * Each merge overwrites the row's timestamp, so the maximum is the time of the user's latest
     * addCurrencyAccrual.
     */
    override fun getLastCreatedTime(user: User): Long? = resources(user).maxOfOrNull { it.timestamp }

    /**
     * Example: rows (gold, shop, 5), (gold, quest, 3) and (gems, shop, 2) with quantity 1 give
     * {gold: {shop: 5, quest: 3}}; a quantity of 0 or below gives an empty map.
     */
    override fun getEarnedResources(quantity: Int, user: User?) = resources(DTDAccrualType.Earned, quantity, user)

    override fun getBoughtResources(quantity: Int, user: User?) = resources(DTDAccrualType.Bought, quantity, user)

    /**
     * The passed resource is modified: its userId is overwritten with the active user's row id
     * before matching and insertion.
     */
    override fun addCurrencyAccrual(resource: CurrencyAccrualResource) {
        resource.userId = stateManager.activeUser.idKey
        // All four fields must match for a merge, so the same currency from another source, or of
        // another type, gets its own row.
        val where = listOf(
            EventParam("userId", SqlValue.Long(resource.userId)),
            EventParam("type", SqlValue.Long(resource.type.value)),
            EventParam("name", SqlValue.String(resource.name)),
            EventParam("source", SqlValue.String(resource.source))
        )
        val stored = currencyAccrualRepository.getAll(CurrencyAccrualResource.columnsTypes, where)
            .filterIsInstance<CurrencyAccrualResource>().firstOrNull()
        // Example: stored 10 at t1 plus 5 at t2 becomes 15 at t2; copy keeps the row's id and
        // other fields.
        if (stored == null) currencyAccrualRepository.insert(resource)
        else currencyAccrualRepository.update(
            byId(stored.idKey),
            stored.copy(value = stored.value + resource.value, timestamp = resource.timestamp)
        )
    }

    override fun removeResources(user: User) = currencyAccrualRepository.delete(byUser(user))

    override fun removeResourcesForActiveUser() = removeResources(stateManager.activeUser)

    override fun removeAllResources() = currencyAccrualRepository.deleteAll()

    override fun removeInactiveUsers(users: List<User>) =
        currencyAccrualRepository.deleteByUserIds(users.map { it.idKey })

    /**
     * Currency name to source to amount; with more than quantity currencies, the first accrued are kept.
     */
    private fun resources(type: DTDAccrualType, quantity: Int, user: User?): Map<String, Map<String, Long>> =
        resources(user ?: stateManager.activeUser).filter { it.type == type }.groupBy { it.name }
            .entries.take(quantity.coerceAtLeast(0))
            .associate { (name, rows) -> name to rows.groupBy { it.source }.mapValues { (_, r) -> r.sumOf { it.value } } }

    private fun resources(user: User) =
        currencyAccrualRepository.getAll(CurrencyAccrualResource.columnsTypes, byUser(user))
            .filterIsInstance<CurrencyAccrualResource>()

    private fun byUser(user: User) = listOf(EventParam("userId", SqlValue.Long(user.idKey)))
}
