package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.abtest.AbTestLogicProxy
import com.eltenix.analytics.internal.modues.abtest.IAbTestProxy
import com.eltenix.analytics.internal.modues.analytics.AnalyticsProxy
import com.eltenix.analytics.internal.modues.analytics.IAnalyticsProxy
import com.eltenix.analytics.internal.modues.anticheat.AntiCheatProxy
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatProxy
import com.eltenix.analytics.internal.modues.messaging.IMessagingProxy
import com.eltenix.analytics.internal.modues.messaging.MessagingLogicProxy
import com.eltenix.analytics.internal.modues.observers.AnalyticsObserver
import com.eltenix.analytics.internal.modues.observers.IAnalyticsObserver
import com.eltenix.analytics.internal.modues.people.IPeopleLogicProxy
import com.eltenix.analytics.internal.modues.people.PeopleLogicProxy
import com.eltenix.analytics.internal.modues.purchases.IPurchasesProxy
import com.eltenix.analytics.internal.modues.purchases.PurchasesProxy
import com.eltenix.analytics.internal.storage.remoteconfig.IRemoteConfigStorage
import com.eltenix.analytics.internal.storage.remoteconfig.RemoteConfigStorageEngine

/**
 * The SDK's start: one instance holds the proxy of each module. The proxies exist from
 * construction, empty, so calls made before the SDK starts reach them and are refused there.
 */
class Core private constructor() {

    val analyticsProxy: IAnalyticsProxy = AnalyticsProxy()

    val purchasesProxy: IPurchasesProxy = PurchasesProxy()

    val antiCheatProxy: IAntiCheatProxy = AntiCheatProxy()

    val messagingProxy: IMessagingProxy = MessagingLogicProxy()

    val peopleProxy: IPeopleLogicProxy = PeopleLogicProxy()

    val abTestProxy: IAbTestProxy = AbTestLogicProxy()

    val analyticsObserver: IAnalyticsObserver = AnalyticsObserver()

    /**
     * Keeps nothing until remote config starts.
     */
    var remoteConfigStorage: IRemoteConfigStorage = RemoteConfigStorageEngine()

    var abTestInitialData: AbTestInitialData = AbTestInitialData()

    companion object {
        val instance: Core by lazy { Core() }
    }
}
