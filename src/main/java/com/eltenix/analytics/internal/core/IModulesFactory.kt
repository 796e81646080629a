/*
 * The module logic objects built from the shared services; Core reads each one once and hands it
 * to its proxy.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.abtest.IAbTestLogic
import com.eltenix.analytics.internal.modues.analytics.IAnalyticLogic
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatLogic
import com.eltenix.analytics.internal.modues.messaging.IMessaging
import com.eltenix.analytics.internal.modues.people.IPeopleLogic
import com.eltenix.analytics.internal.modues.purchases.IPurchases

/**
 * The logic of each module, handed by Core to the module's proxy.
 */
internal interface IModulesFactory {
    /**
     * Core also registers this with analyticsObserver and calls it directly in the queued start.
     */
    val analyticsLogic: IAnalyticLogic

    /**
     * Core calls prepareCallbacks and startAbTestLogic on it during the queued start.
     */
    val abTestLogic: IAbTestLogic

    val antiCheatLogic: IAntiCheatLogic

    val peopleLogic: IPeopleLogic

    val messagingLogic: IMessaging

    val purchasesLogic: IPurchases
}
