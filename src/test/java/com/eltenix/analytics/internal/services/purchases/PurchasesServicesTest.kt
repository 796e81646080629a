/*
 * Tests PurchasesService and SubscriptionService on one Robolectric SQLite database. Each
 * StateManager built by state(appKey) works on the project row for its key, so keys a and b give
 * two projects that share the paymentMarks and subscriptions tables. The tests show that payment
 * marks and restore marks are kept per project, and that a new StateManager for the same key sees
 * what an earlier one saved. They also check that a history reset is asked for only when both the
 * stored and the incoming subscription config versions are set and differ.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.sqlite.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchasesServicesTest {
    private val helper = DatabaseHelper(RuntimeEnvironment.getApplication())
    private val payments = Repository(helper, "paymentMarks", PaymentMark::init)
    private val subscriptions = Repository(helper, "subscriptions", SubscriptionInfo::init)

    private fun state(appKey: String) =
        StateManager(appKey, Repository(helper, "projects", Project::init), Repository(helper, "users", User::init))

    @Test
    fun orderIdIsMarkedOncePerProject() {
        // The same repository is passed for both repository parameters.
        val first = PurchasesService(state("a"), payments, payments)
        first.markCurrencyPayment("order")
        first.markCurrencyPayment("order")
        assertTrue(first.isCurrencyPaymentMarked("order"))
        val second = PurchasesService(state("b"), payments, payments)
        assertFalse(second.isCurrencyPaymentMarked("order"))
        second.markCurrencyPayment("order")
        // Two rows in total: one for project a and one for project b, both for order "order".
        assertEquals(2, payments.getAll(PaymentMark.columnsTypes).size)
    }

    @Test
    fun restoreMarkIsKeptPerProject() {
        val a = SubscriptionService(state("a"), subscriptions)
        val b = SubscriptionService(state("b"), subscriptions)
        // A project that has never sent its history needs a restore.
        assertTrue(a.isNeedRestoreHistory())
        a.markAsSendRestoredHistory()
        // A new service on a new StateManager for key a still sees the mark, so it is read from
        // the database.
        assertFalse(SubscriptionService(state("a"), subscriptions).isNeedRestoreHistory())
        assertTrue(b.isNeedRestoreHistory())
        a.resetHistoryMark()
        assertTrue(a.isNeedRestoreHistory())
        // One row for each of the projects a and b.
        assertEquals(2, subscriptions.getAll(SubscriptionInfo.columnsTypes).size)
    }

    @Test
    fun historyNeedsResetOnlyWhenBothVersionsAreSetAndDiffer() {
        val state = state("a")
        // No version is stored in the new project yet, so even version 3 asks for no reset.
        assertFalse(SubscriptionService(state, subscriptions).isHistoryNeedReset(ConfigEntry(sbsConfigVersion = 3)))
        state.activeProject.configuration = ConfigEntry(sbsConfigVersion = 3)
        // Saving the project stores version 3, which the StateManager built on the next line reads
        // back.
        state.saveProject()
        val stored = SubscriptionService(state("a"), subscriptions)
        // Equal versions (3 and 3) need no reset.
        assertFalse(stored.isHistoryNeedReset(ConfigEntry(sbsConfigVersion = 3)))
        // An incoming 0 counts as unset, so it needs no reset.
        assertFalse(stored.isHistoryNeedReset(ConfigEntry(sbsConfigVersion = 0)))
        // Both are set and differ (3 vs 4), so a reset is needed.
        assertTrue(stored.isHistoryNeedReset(ConfigEntry(sbsConfigVersion = 4)))
    }
}
