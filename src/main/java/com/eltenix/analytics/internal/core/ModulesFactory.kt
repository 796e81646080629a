/*
 * Supplies the logic modules, each created on first access from the same services factory and then
 * reused. The constructor arguments are not stored as fields; the lazy initializers capture them
 * and hand them to the modules that need them.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic
import com.eltenix.analytics.internal.modues.abtest.IAbTestLogic
import com.eltenix.analytics.internal.modues.abtest.RemoteTestConfigListener
import com.eltenix.analytics.internal.modues.analytics.AnalyticsLogic
import com.eltenix.analytics.internal.modues.analytics.IAnalyticLogic
import com.eltenix.analytics.internal.modues.anticheat.AntiCheatLogic
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatLogic
import com.eltenix.analytics.internal.modues.messaging.IMessaging
import com.eltenix.analytics.internal.modues.messaging.MessagingLogic
import com.eltenix.analytics.internal.modues.people.IPeopleLogic
import com.eltenix.analytics.internal.modues.people.PeopleLogic
import com.eltenix.analytics.internal.modues.purchases.IPurchases
import com.eltenix.analytics.internal.modues.purchases.PurchasesLogic

internal class ModulesFactory(
    servicesFactory: IServicesFactory,
    eventController: IEventController,
    remoteConfigListener: DTDRemoteConfigListener?,
    remoteTestConfigListener: RemoteTestConfigListener?,
    context: Context
) : IModulesFactory {

    /**
     * PUBLICATION mode lets threads racing on first access each run the initializer, but only the
     * first value stored is kept and returned to every caller, so these constructors must tolerate
     * being called more than once.
     */
    override val analyticsLogic: IAnalyticLogic by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Analytics is the only module that receives the Android context.
        AnalyticsLogic(servicesFactory, context)
    }

    /**
     * The only module given the event controller and both remote config listeners; either listener
     * may be null and is passed through as is.
     */
    override val abTestLogic: IAbTestLogic by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AbTestLogic(
            servicesFactory,
            eventController,
            remoteConfigListener,
            remoteTestConfigListener
        )
    }

    override val antiCheatLogic: IAntiCheatLogic by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AntiCheatLogic(servicesFactory)
    }

    override val peopleLogic: IPeopleLogic by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PeopleLogic(servicesFactory)
    }

    override val messagingLogic: IMessaging by lazy(LazyThreadSafetyMode.PUBLICATION) {
        MessagingLogic(servicesFactory)
    }

    override val purchasesLogic: IPurchases by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PurchasesLogic(servicesFactory)
    }
}
