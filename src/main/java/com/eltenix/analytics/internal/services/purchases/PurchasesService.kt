/*
 * Records which order IDs have already been marked as auto purchases or real-currency payments,
 * each kind in its own repository and scoped to the active project's idKey. The mark methods first
 * run the matching check, which loads every stored mark and searches it in memory. They insert a
 * new mark only when none matches, so a repeated orderId for the same project logs a warning and
 * changes nothing.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

internal class PurchasesService(
    val stateManager: IStateManager,
    private val paymentRepository: IRepository,
    private val autoPurchasesRepository: IRepository
) : IPurchasesService {

    override fun isAutoPaymentMarked(orderId: String): Boolean {
        val activeProject = stateManager.activeProject
        // A match needs both the orderId and the active project's idKey, so the same orderId under
        // another project is not treated as marked.
        return autoPurchasesRepository.getAll(AutoPurchasesMark.columnsTypes).filterIsInstance<AutoPurchasesMark>().find {
            it.orderId == orderId && it.projectId == activeProject.idKey
        } != null
    }

    override fun isCurrencyPaymentMarked(orderId: String): Boolean {
        val activeProject = stateManager.activeProject
        return paymentRepository.getAll(PaymentMark.columnsTypes).filterIsInstance<PaymentMark>().find {
            it.orderId == orderId && it.projectId == activeProject.idKey
        } != null
    }

    override fun markAutoPayment(orderId: String) {
        if (isAutoPaymentMarked(orderId)) {
            Logger.warning("Auto currency payment with same [$orderId] order id is already marked!", null)
            return
        }
        val activeProject = stateManager.activeProject
        AutoPurchasesMark(orderId = orderId, projectId = activeProject.idKey).also {
            autoPurchasesRepository.insert(it)
        }
    }

    override fun markCurrencyPayment(orderId: String) {
        if (isCurrencyPaymentMarked(orderId)) {
            Logger.warning("Real currency payment with same [$orderId] order id is already marked!", null)
            return
        }
        val activeProject = stateManager.activeProject
        // Only reached when no mark for this order and project exists.
        PaymentMark(orderId = orderId, projectId = activeProject.idKey).also {
            paymentRepository.insert(it)
        }
    }
}
