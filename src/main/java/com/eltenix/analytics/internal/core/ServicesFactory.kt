/*
 * Wires the SDK's storage and services together. Every table gets a Repository over the one
 * SQLiteOpenHelper, and each Repository turns a selected row into its model through that model's
 * companion init. A single StateManager for appKey is built over the projects and users
 * repositories. Repositories and stateManager are created eagerly with the factory. Services are
 * lazy properties that read each other's properties, so asking for one service first builds
 * whatever it depends on. Every service receives the same stateManager, backendRepository and
 * eventController instances, so state kept in them is seen by all services.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventModel
import com.eltenix.analytics.internal.domain.PeopleCardModel
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.ReportModel
import com.eltenix.analytics.internal.domain.TutorialMark
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestProject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.platform.repository.RepositoryDI
import com.eltenix.analytics.internal.services.ActivityService
import com.eltenix.analytics.internal.services.AnalyticsConfigService
import com.eltenix.analytics.internal.services.AntiCheatService
import com.eltenix.analytics.internal.services.CurrencyAccrualService
import com.eltenix.analytics.internal.services.EventsService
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
import com.eltenix.analytics.internal.services.LevelResourceService
import com.eltenix.analytics.internal.services.PeopleService
import com.eltenix.analytics.internal.services.ProjectService
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.services.TimerService
import com.eltenix.analytics.internal.services.UserService
import com.eltenix.analytics.internal.services.abtest.AbTestConfigService
import com.eltenix.analytics.internal.services.abtest.AbTestStore
import com.eltenix.analytics.internal.services.abtest.IAbTestConfigService
import com.eltenix.analytics.internal.services.abtest.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtest.IRemoteConfigService
import com.eltenix.analytics.internal.services.abtest.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtest.ITaskService
import com.eltenix.analytics.internal.services.abtest.IUserConfigService
import com.eltenix.analytics.internal.services.abtest.InvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtest.RemoteConfigService
import com.eltenix.analytics.internal.services.abtest.SuitableExperimentsService
import com.eltenix.analytics.internal.services.abtest.TaskService
import com.eltenix.analytics.internal.services.abtest.UserConfigService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService
import com.eltenix.analytics.internal.services.purchases.PurchasesService
import com.eltenix.analytics.internal.services.purchases.SubscriptionService
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords

/**
 * One repository per table over [helper], and each service built once, on first use.
 */
internal class ServicesFactory(
    internal val context: Context,
    appKey: String,
    internal val repositoryDI: RepositoryDI,
    private val helper: SQLiteOpenHelper,
    internal val backendRepository: IBackendRepository,
    internal val eventController: IEventController
) : IServicesFactory {

    /**
     * All repositories share helper, so every table lives in one database. The table name must be
     * the one the schema uses, and for several tables (tutorialMarkEntry, peopleCards,
     * levelResource) it differs from the model's class name. init must be the reader of the model
     * stored in that table.
     */
    private fun repository(table: String, init: (SelectRecords) -> DbModel): IRepository = Repository(helper, table, init)

    /**
     * These initializers run in declaration order when the factory is constructed, so every
     * table's Repository exists before any service is built. One instance is handed to every
     * service that uses that table: userRepository, for example, goes to StateManager,
     * UserService, ActivityService and ReportService.
     */
    internal val projectRepository = repository("projects", Project::init)
    internal val userRepository = repository("users", User::init)
    internal val deviceIdentifiersRepository = repository("deviceIdentifiers", DeviceIdentifiers::init)
    internal val eventRepository = repository("events", EventModel::init)
    internal val reportRepository = repository("reports", ReportModel::init)
    internal val levelResourceRepository = repository("levelResource", LevelResource::init)
    internal val currencyAccrualRepository = repository("currencyAccrualResources", CurrencyAccrualResource::init)
    internal val paymentRepository = repository("paymentMarks", PaymentMark::init)
    internal val autoPurchasesRepository = repository("autoPurchasesMarks", AutoPurchasesMark::init)
    internal val tutorialRepository = repository("tutorialMarkEntry", TutorialMark::init)
    internal val peopleRepository = repository("peopleCards", PeopleCardModel::init)
    internal val subscriptionRepository = repository("subscriptions", SubscriptionInfo::init)
    internal val remoteConfigParametersRepository = repository("remoteConfigParameters", RemoteConfigParameters::init)
    internal val abTestProjectRepository = repository("abTestProject", AbTestProject::init)
    internal val abTestExperimentsRepository = repository("abTestExperiments", AbTestsExperiment::init)
    internal val abTestExperimentsStateRepository = repository("abTestExperimentsState", AbTestExperimentState::init)

    /**
     * This must stay below projectRepository and userRepository. Kotlin runs property initializers
     * top to bottom, so moving this line above them would pass references that are still null.
     * Unlike the services it is eager, and every service below takes this one instance.
     */
    internal val stateManager: IStateManager = StateManager(appKey, projectRepository, userRepository)

    /**
     * Kotlin's lazy defaults to synchronized mode, so each service is built once even if two
     * threads reach it first at the same time. projectService is reached by userService,
     * analyticsConfigService, antiCheatService, abTestConfigService and the reportService lambda.
     */
    override val projectService: IProjectService by lazy { ProjectService(stateManager, repositoryDI, deviceIdentifiersRepository) }
    /**
     * The first access to userService also builds projectService if nothing has built it yet,
     * because this initializer reads that property.
     */
    override val userService: IUserService by lazy { UserService(stateManager, projectService, userRepository, tutorialRepository) }
    override val activityService: IActivityService by lazy { ActivityService(stateManager, userRepository) }
    override val analyticsConfigService: IAnalyticsConfigService by lazy {
        // Arguments are evaluated left to right, so building this may build projectService and
        // then userService.
        AnalyticsConfigService(stateManager, projectService, userService, backendRepository, deviceIdentifiersRepository)
    }
    override val timerService: ITimerService by lazy { TimerService(stateManager) }
    override val eventsService: IEventsService by lazy { EventsService(stateManager, eventRepository, eventController) }
    override val reportService: IReportService by lazy {
        // The lambda reads projectService only when ReportService calls it, so building
        // reportService does not build projectService. The lambda passes ReportService's argument
        // straight to projectService.getIdentifiers.
        ReportService(stateManager, userRepository, eventRepository, reportRepository, backendRepository, eventController) {
            projectService.getIdentifiers(it)
        }
    }
    override val currencyAccrualService: ICurrencyAccrualService by lazy { CurrencyAccrualService(stateManager, currencyAccrualRepository) }
    override val levelResourceService: ILevelResourceService by lazy { LevelResourceService(stateManager, levelResourceRepository) }
    /**
     * Building peopleService builds userService (and through it projectService), activityService
     * and eventsService if they don't exist yet.
     */
    override val peopleService: IPeopleService by lazy {
        PeopleService(stateManager, userService, activityService, peopleRepository, eventsService)
    }
    override val subscriptionService: ISubscriptionService by lazy { SubscriptionService(stateManager, subscriptionRepository) }
    override val purchasesService: IPurchasesService by lazy { PurchasesService(stateManager, paymentRepository, autoPurchasesRepository) }
    override val antiCheatService: IAntiCheatService by lazy { AntiCheatService(stateManager, projectService, backendRepository) }
    /**
     * One AbTestStore over the four A/B test repositories is handed to remoteConfigService,
     * involvedExperimentsService, suitableExperimentsService and userConfigService, so all four
     * work on the same store.
     */
    internal val abTestStore by lazy {
        AbTestStore(stateManager, remoteConfigParametersRepository, abTestProjectRepository, abTestExperimentsRepository, abTestExperimentsStateRepository)
    }
    override val abTestConfigService: IAbTestConfigService by lazy {
        // This references suitableExperimentsService and remoteConfigService, which are declared
        // below. That works only because lazy defers this initializer until first access, after
        // the whole factory exists. A cycle among these initializers would make one re-enter
        // itself and recurse until the stack overflows.
        AbTestConfigService(stateManager, backendRepository, projectService, suitableExperimentsService, remoteConfigService)
    }
    /**
     * remoteConfigService and userConfigService both take involvedExperimentsService, so they
     * share one instance of it.
     */
    override val remoteConfigService: IRemoteConfigService by lazy { RemoteConfigService(abTestStore, involvedExperimentsService) }
    override val involvedExperimentsService: IInvolvedExperimentsService by lazy { InvolvedExperimentsService(abTestStore) }
    override val suitableExperimentsService: ISuitableExperimentsService by lazy { SuitableExperimentsService(abTestStore) }
    override val userConfigService: IUserConfigService by lazy {
        UserConfigService(abTestStore, remoteConfigService, involvedExperimentsService)
    }
    /**
     * taskService takes no dependencies, so building it builds nothing else.
     */
    override val taskService: ITaskService by lazy { TaskService() }
}
