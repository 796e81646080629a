/*
 * Exposes the shared services as one set. Core builds a ServicesFactory from the application
 * context, app key, repository and database helpers, backend repository and event controller, and
 * hands it to ModulesFactory. Since each property returns the same instance, modules that read the
 * same service share its state. Core's queued start also reads userService from the same set the
 * modules were built on.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.IAntiCheatService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.ILevelResourceService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.abtest.IAbTestConfigService
import com.eltenix.analytics.internal.services.abtest.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtest.IRemoteConfigService
import com.eltenix.analytics.internal.services.abtest.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtest.ITaskService
import com.eltenix.analytics.internal.services.abtest.IUserConfigService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService

/**
 * The services the modules share. Each property returns the same instance on every read.
 */
internal interface IServicesFactory {
    val projectService: IProjectService
    /**
     * Core reads isDefaultUser and activeUserId from this after tryStartSDK, to choose which
     * user's remote config to load.
     */
    val userService: IUserService
    val activityService: IActivityService
    val analyticsConfigService: IAnalyticsConfigService
    val currencyAccrualService: ICurrencyAccrualService
    val eventsService: IEventsService
    val reportService: IReportService
    val levelResourceService: ILevelResourceService
    val timerService: ITimerService
    val peopleService: IPeopleService
    /**
     * This service and purchasesService come from the services.purchases package.
     */
    val subscriptionService: ISubscriptionService
    val purchasesService: IPurchasesService
    val antiCheatService: IAntiCheatService
    /**
     * This service and the five below come from the services.abtest package.
     */
    val abTestConfigService: IAbTestConfigService
    val remoteConfigService: IRemoteConfigService
    val involvedExperimentsService: IInvolvedExperimentsService
    val suitableExperimentsService: ISuitableExperimentsService
    val userConfigService: IUserConfigService
    val taskService: ITaskService
}
