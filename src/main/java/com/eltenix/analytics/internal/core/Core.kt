/*
 * Owns the SDK as a single process-wide instance. initialize runs once: it builds the backend
 * repository, services and modules, hands each module to its proxy on the calling thread, and then
 * queues the start. The queued start runs in a fixed order: the analytics callbacks, configuration
 * and start, then the A/B callbacks, the active user's remote config storage, the A/B logic, and
 * last the observer's finishInitialization. The first call fixes the hosts, app key and listener;
 * later calls change nothing.
 */
package com.eltenix.analytics.internal.core

import android.app.Application
import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.backend.repository.HostResolver
import com.eltenix.analytics.internal.backend.repository.JsonParser
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.datacompression.ZstdDataCompressor
import com.eltenix.analytics.internal.lifecycle.LifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.EventController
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
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.internal.platform.repository.RepositoryDI
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.remoteconfig.IRemoteConfigStorage
import com.eltenix.analytics.internal.storage.remoteconfig.RemoteConfigStorage
import com.eltenix.analytics.internal.storage.remoteconfig.RemoteConfigStorageEngine
import com.eltenix.analytics.internal.storage.sqlite.DatabaseHelper

/**
 * The SDK's start: one instance holds the proxy of each module. The proxies exist from
 * construction, empty, so calls made before the SDK starts reach them and are refused there.
 */
class Core private constructor() {

    /**
     * Created empty along with Core; initialize later hands it the analytics logic and the
     * lifecycle repository.
     */
    val analyticsProxy: IAnalyticsProxy = AnalyticsProxy()

    val purchasesProxy: IPurchasesProxy = PurchasesProxy()

    val antiCheatProxy: IAntiCheatProxy = AntiCheatProxy()

    val messagingProxy: IMessagingProxy = MessagingLogicProxy()

    val peopleProxy: IPeopleLogicProxy = PeopleLogicProxy()

    val abTestProxy: IAbTestProxy = AbTestLogicProxy()

    /**
     * initialize registers the analytics logic with it, and the queued start tells it to finish as
     * its last step.
     */
    val analyticsObserver: IAnalyticsObserver = AnalyticsObserver()

    /**
     * Keeps nothing until remote config starts.
     */
    var remoteConfigStorage: IRemoteConfigStorage = RemoteConfigStorageEngine()

    var abTestInitialData: AbTestInitialData = AbTestInitialData()

    private var initialized = false

    /**
     * Builds the SDK and hands each module to its proxy; the start itself runs on the incoming
     * queue. A second call is refused. A non-empty API.TEST_CUSTOM_URL replaces the backend hosts.
     */
    @Synchronized
    fun initialize(
        context: Context,
        appKey: String,
        configuration: DTDAnalyticsConfiguration = DTDAnalyticsConfiguration(),
        remoteConfigListener: DTDRemoteConfigListener? = null,
        abTestInitialData: AbTestInitialData = AbTestInitialData()
    ) {
        if (initialized) return Logger.warning("The SDK is already initialized")
        // @Synchronized lets only one call pass the check. The flag is set before anything is
        // built, so if building throws, later calls are still refused and the start is not run
        // again.
        initialized = true
        this.abTestInitialData = abTestInitialData
        val appContext = context.applicationContext
        // With a custom URL the list holds only that URL, so HostResolver gets no fallbacks;
        // otherwise DEFAULT_HOST is the primary host and FALLBACK_HOST its one fallback.
        val hosts = if (API.TEST_CUSTOM_URL.isNotEmpty()) listOf(API.TEST_CUSTOM_URL) else listOf(API.DEFAULT_HOST, API.FALLBACK_HOST)
        val backendRepository = BackendRepository(
            Network(), ContentBuilder(ZstdDataCompressor()), JsonParser(), HostResolver(hosts[0], hosts.drop(1)), appContext
        )
        val eventController = EventController()
        val services = ServicesFactory(
            appContext, appKey, RepositoryDI(appContext), DatabaseHelper(appContext), backendRepository, eventController
        )
        val modules = ModulesFactory(services, eventController, remoteConfigListener, null, appContext)
        // The cast throws ClassCastException if the application context is not an Application.
        val lifecycle = LifecycleRepository(appContext as Application)
        val analytics = modules.analyticsLogic
        val abTest = modules.abTestLogic
        // These hand-offs happen on the calling thread, before the queued start below has run.
        analyticsProxy.initialize(analytics, lifecycle)
        purchasesProxy.initialize(modules.purchasesLogic)
        antiCheatProxy.initialize(modules.antiCheatLogic)
        messagingProxy.initialize(modules.messagingLogic)
        peopleProxy.initialize(modules.peopleLogic)
        abTestProxy.initialize(abTest, lifecycle)
        analyticsObserver.addLogicReceiver(analytics)
        // Runs later on the incoming queue. applyAnalyticsConfiguration runs before tryStartSDK,
        // so the host's level and tracking choice are in place when the SDK starts.
        QueueManager.runIncoming {
            analytics.prepareCallBacks()
            analytics.applyAnalyticsConfiguration(configuration)
            analytics.tryStartSDK()
            // After the start: the A/B callbacks turn identifier requests off, and the start asks
            // /v2/analytics/identification for the device's backend ids first.
            abTest.prepareCallbacks()
            val userService = services.userService
            // The also block initializes the storage and reads its config before the assignment,
            // so the field never holds a storage that has not done both. Until then, the field
            // keeps the empty engine.
            remoteConfigStorage = RemoteConfigStorage().also {
                it.initialize(appKey, appContext)
                // For the default user, the config is read with an empty string in place of
                // activeUserId.
                it.readConfig(if (userService.isDefaultUser) "" else userService.activeUserId)
            }
            // Runs after the storage is in place, so the A/B logic starts with the active user's
            // stored config already read.
            abTest.startAbTestLogic(configuration)
            analyticsObserver.finishInitialization()
        }
    }

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first reads get the same Core,
         * the only one the private constructor allows.
         */
        val instance: Core by lazy { Core() }
    }
}
