/*
 * Checks CurrencyAccrualService against a Robolectric SQLite database that the service, the
 * StateManager and the repositories all share through one DatabaseHelper. Accruals are written for
 * the first active user, then the active user is switched and one more is written. The test then
 * reads them back summed by currency and source, split by earned or bought type and kept apart per
 * user. Finally it removes rows first for the active user and then for the listed inactive users.
 * Order matters: each accrual belongs to whichever user is active when it is added.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.sqlite.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceServicesTest {
    private val helper = DatabaseHelper(RuntimeEnvironment.getApplication())
    private val state = StateManager("key", Repository(helper, "projects", Project::init), Repository(helper, "users", User::init))
    private val accruals = CurrencyAccrualService(state, Repository(helper, "currencyAccrualResources", CurrencyAccrualResource::init))

    private fun accrue(type: DTDAccrualType, name: String, amount: Long, source: String, time: Long) =
        accruals.addCurrencyAccrual(CurrencyAccrualResource(type = type, name = name, value = amount, source = source, timestamp = time))

    @Test
    fun accrualsAreSummedPerCurrencyAndSourceLimitedAndKeptPerUser() {
        val first = state.activeUser
        accrue(DTDAccrualType.Earned, "gold", 5, "quest", 100)
        accrue(DTDAccrualType.Earned, "gold", 7, "quest", 300)
        accrue(DTDAccrualType.Earned, "gold", 1, "shop", 200)
        accrue(DTDAccrualType.Earned, "gems", 2, "quest", 150)
        accrue(DTDAccrualType.Bought, "gems", 3, "shop", 120)
        state.setActiveUser(User(projectId = state.activeProject.idKey, userId = "second"))
        accrue(DTDAccrualType.Earned, "gold", 9, "quest", 900)

        // Gold from quest sums 5 + 7 = 12 and shop stays 1; with a limit of 1 the earned gems
        // entry is left out while both gold sources stay, and the bought gems never count as
        // earned.
        assertEquals(mapOf("gold" to mapOf("quest" to 12L, "shop" to 1L)), accruals.getEarnedResources(1, first))
        assertEquals(mapOf("gems" to mapOf("shop" to 3L)), accruals.getBoughtResources(5, first))
        // The latest timestamp over all of the first user's rows, earned and bought: max(100, 300,
        // 200, 150, 120) = 300.
        assertEquals(300L, accruals.getLastCreatedTime(first))
        // A null user reads the active user, now "second", whose only row is gold 9.
        assertEquals(mapOf("gold" to mapOf("quest" to 9L)), accruals.getEarnedResources(5, null))

        // Only the active user's rows go, so the first user still has gold and gems (size 2 at
        // limit 5).
        accruals.removeResourcesForActiveUser()
        assertFalse(accruals.isContainsCurrencyAccrual)
        assertEquals(2, accruals.getEarnedResources(5, first).size)
        // Removing the first user's rows leaves no timestamp, so the result is null.
        accruals.removeInactiveUsers(listOf(first))
        assertNull(accruals.getLastCreatedTime(first))
    }
}
