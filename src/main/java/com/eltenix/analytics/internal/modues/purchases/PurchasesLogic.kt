/*
 * Records purchase and subscription events for the current session and drops any orderId that has
 * already been recorded. Each payment method follows the same path: it reads the session id from
 * the activity service and checks the orderId's mark in the purchases service. It then builds an
 * event from the user service's level and in-progress data, queues it in the events service and
 * marks the orderId. Finally it generates a people event and asks the report service to send
 * buffered events. History restoration depends on the subscription service's restore flag and on a
 * local flag that only autoPurchaseIsInitialized sets.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchase
import com.eltenix.analytics.internal.domain.events.correncyPayment.RealCurrencyPayment
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionHistory
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionPayment
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService

import org.json.JSONObject

/**
 * Every collaborator is taken from the factory once, at construction, and kept for the object's
 * lifetime.
 */
internal class PurchasesLogic(servicesFactory: IServicesFactory) : IPurchases {
    /**
     * Starts false and only ever becomes true; no method here resets it.
     */
    private var autoPurchaseIsInitialized = false
    private val activityService: IActivityService
    private val purchasesService: IPurchasesService
    private val userService: IUserService
    private val eventsService: IEventsService
    private val peopleService: IPeopleService
    private val reportService: IReportService
    private val subscriptionService: ISubscriptionService
    private val projectService: IProjectService

    init {
        activityService = servicesFactory.activityService
        purchasesService = servicesFactory.purchasesService
        userService = servicesFactory.userService
        eventsService = servicesFactory.eventsService
        peopleService = servicesFactory.peopleService
        reportService = servicesFactory.reportService
        subscriptionService = servicesFactory.subscriptionService
        projectService = servicesFactory.projectService
    }

    override fun autoPayment(
        orderId: String,
        price: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    ) {
        // Without a session, no event is built and the orderId is not marked, so a later call with
        // the same order can still be recorded.
        val sessionId = activityService.sessionId ?: return
        // A repeated orderId is logged at debug level and dropped before any event is built.
        if (purchasesService.isAutoPaymentMarked(orderId)) {
            Logger.debug("An automatically tracked purchase with orderId [$orderId] is renewal")
            return
        }
        val event = AutoPurchase(
            sessionId,
            userService.userLevel,
            price,
            orderId,
            productId,
            purchaseToken,
            currencyCode,
            paymentType, userService.inProgressData
        )
        eventsService.addEvent(event)
        // The mark is written after the event is queued, so the next call with this orderId
        // returns at the check above.
        purchasesService.markAutoPayment(orderId)
        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
    }

    override fun autoPurchaseIsInitialized() {
        autoPurchaseIsInitialized = true
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        callBack.invoke(subscriptionService.isNeedRestoreHistory())
    }

    /**
     * Once autoPurchaseIsInitialized has been called, this answers false; before that it defers to
     * the subscription service, unlike isNeedRestoreHistory, which never reads the local flag.
     */
    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        if (autoPurchaseIsInitialized) {
            block(false)
        } else {
            block(subscriptionService.isNeedRestoreHistory())
        }
    }

    override fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        val sessionId = activityService.sessionId
        if(sessionId == null) return
        // subscriptionPayment reads and writes this same currency-payment mark, so an orderId
        // recorded by either method makes the other skip it.
        if (purchasesService.isCurrencyPaymentMarked(orderId)) {
            Logger.debug("Real payment with orderId [$orderId] is already used")
            return
        }
        val event = RealCurrencyPayment(
            sessionId,
            userService.userLevel,
            price,
            orderId,
            productId,
            currencyCode,
            userService.inProgressData
        )
        eventsService.addEvent(event)
        purchasesService.markCurrencyPayment(orderId)
        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        // Returns before parsing anything when no restore is pending, so a repeat call after the
        // history was marked as sent does nothing.
        if (!subscriptionService.isNeedRestoreHistory()) return
        val sessionId = activityService.sessionId
        if (sessionId == null) {
            Logger.error("Start subscription service is failed, sessionId is lost")
            return
        }
        // Each string is parsed with JSONObject; a malformed entry throws here, before the history
        // is marked as sent.
        val jsonPurchaseList = ArrayList<JSONObject>(purchaseList.size)
        purchaseList.forEach {
            jsonPurchaseList.add(JSONObject(it))
        }
        // The restore is marked as sent before the list is filtered, so even when the filtered
        // list below is empty, later calls stop at the first check.
        subscriptionService.markAsSendRestoredHistory()
        val readyPurchaseList = projectService.gerActualPurchaseList(jsonPurchaseList)
        // An empty filtered list queues no event and triggers no send.
        if (readyPurchaseList.isNotEmpty()) {
            eventsService.addEvent(SubscriptionHistory(readyPurchaseList, sessionId))
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        }
    }

    override fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        // Follows the same steps and the same orderId mark as realCurrencyPayment; only the event
        // type differs.
        val sessionId = activityService.sessionId ?: return
        if (purchasesService.isCurrencyPaymentMarked(orderId)) {
            Logger.debug("Subscription payment with orderId [$orderId] is renewal")
            return
        }
        val event = SubscriptionPayment(
            sessionId,
            userService.userLevel,
            price,
            orderId,
            productId,
            currencyCode,
            userService.inProgressData
        )
        eventsService.addEvent(event)
        purchasesService.markCurrencyPayment(orderId)
        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
    }
}
