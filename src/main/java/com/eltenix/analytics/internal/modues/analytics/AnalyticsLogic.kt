/*
 * Turns public analytics calls into buffered events and drives the session lifecycle around them.
 * Most event methods read the current session id from activityService. They build an event stamped
 * with that id, the active user's level and in-progress progression data, add it to eventsService,
 * and often flush through peopleService and reportService. Timer, config, report-send and
 * people-card callbacks are wired by prepareCallBacks, and most of them re-enter through
 * QueueManager.runIncoming. State is shared through the services: the tracking flag, active user,
 * level, location and stored resources. An activity has to be started first, because without a
 * session id most event methods do nothing.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.Context

import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.AdImpression
import com.eltenix.analytics.internal.domain.events.Alive
import com.eltenix.analytics.internal.domain.events.CurrentBalance
import com.eltenix.analytics.internal.domain.events.DeviceInfo
import com.eltenix.analytics.internal.domain.events.LevelUp
import com.eltenix.analytics.internal.domain.events.Referral
import com.eltenix.analytics.internal.domain.events.TrackingStatus
import com.eltenix.analytics.internal.domain.events.correncyPayment.VirtualCurrencyPayment
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrual
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionParameter
import com.eltenix.analytics.internal.domain.events.session.SessionStart
import com.eltenix.analytics.internal.domain.events.session.UserEngagement
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialConnect
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialPost
import com.eltenix.analytics.internal.domain.events.tutorial.Tutorial
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.utils.IService
import com.eltenix.analytics.internal.utils.Service
import com.eltenix.analytics.internal.validator.Validator

import java.util.concurrent.locks.ReentrantLock
import kotlin.math.ceil

/**
 * Implements IAnalyticLogic on top of the services supplied by servicesFactory. The context is
 * used for the session service and for reading the app version code when a session starts.
 */
internal class AnalyticsLogic(
    private val servicesFactory: IServicesFactory,
    private val context: Context
) : IAnalyticLogic {
    /**
     * Collaborators are read once at construction, so later changes to the factory's properties
     * are not seen here. The only exception is the activity timer tick, which reads
     * activityService through servicesFactory again.
     */
    private val projectService = servicesFactory.projectService
    private val userService = servicesFactory.userService
    private val activityService = servicesFactory.activityService
    private val analyticsConfigService = servicesFactory.analyticsConfigService
    private val currencyAccrualService = servicesFactory.currencyAccrualService
    private val eventsService = servicesFactory.eventsService
    private val reportService = servicesFactory.reportService
    private val levelResourceService = servicesFactory.levelResourceService
    private val timerService = servicesFactory.timerService
    private val peopleService = servicesFactory.peopleService
    private val subscriptionService = servicesFactory.subscriptionService
    /**
     * Started on every startActivity call, even when the activity is already active, but stopped
     * only by stopActivity while the activity is active.
     */
    private var sessionService: IService = Service(context.applicationContext)

    /**
     * Kept so getOnBackendIdentifiersUpdate can return it and forceUpdate can invoke it.
     * setOnBackendIdentifiersUpdate also hands the same callback to analyticsConfigService.
     */
    private var onBackendIdentifiersUpdate: ((Long) -> Unit)? = null
    /**
     * Invoked with entry.userCounting on each SDK config update, before the entry is applied to
     * projectService.
     */
    private var userCounting: ((Boolean) -> Unit)? = null

    /**
     * Set only at the end of a startSDK run that gets past the active-activity check.
     * setTrackingAvailability(true) uses it to choose between a full start and resuming an
     * already-started SDK.
     */
    private var started = false
    private val userChangeLock = ReentrantLock()

    /**
     * Flushes pending accruals for the active user as one CurrencyAccrual event, stamped with the
     * current session id and the current level. Nothing happens when there is no session or when
     * no accrual is pending. Callers run it before changing level, user or session so the accrual
     * is attributed to the old state.
     */
    private fun addCurrencyAccrual() {
        activityService.sessionId?.also { sessionId ->
            if (currencyAccrualService.isContainsCurrencyAccrual) {
                prepareCurrencyAccrualEvent(sessionId, userService.userLevel)
            }
        }
    }

    /**
     * Replays stored accruals for every known user at start-up, in userId order. A null userId
     * compares as "", so such users come first. A user is skipped when it has no sessionId or no
     * last created time, and that time overrides the event timestamp.
     */
    private fun addSavedCurrencyAccrualResources() {
        userService.allUsers.sortedWith(compareBy { (it.userId ?: "") }).forEach { user ->
            user.sessionId?.also { sessionId ->
                currencyAccrualService.getLastCreatedTime(user)
                    ?.also { lastCreatedTime ->
                        prepareCurrencyAccrualEvent(
                            sessionId,
                            user.level,
                            lastCreatedTime,
                            user
                        )
                    }
            }
        }
    }

    /**
     * Registers the handler run on each SDK config update. All of its work is queued through
     * QueueManager.runIncoming rather than run on the caller's thread.
     */
    private fun prepareConfigCallback() = with(analyticsConfigService) {
        setOnSdkConfigUpdate { entry ->
            QueueManager.runIncoming {
                userCounting?.invoke(entry.userCounting)
                // The history-reset check is queried before applyConfig runs. The reset decision
                // is therefore made against the state prior to this entry, and the mark is cleared
                // only after the config and validator have been updated.
                subscriptionService.isHistoryNeedReset(entry).let {
                    projectService.applyConfig(entry)
                    projectService.updateValidator()
                    Core.instance.remoteConfigStorage
                        .setCountingType(entry.userCounting)
                    // Inactive users' data is removed only when projectService reports it is
                    // needed after the new config is applied.
                    if (projectService.checkIfNeedRemoveUsersData()) {
                        removeInactiveUsers()
                    }
                    if (it) subscriptionService.resetHistoryMark()
                }
                // Timers are reset after every config update, whatever the entry contained.
                timerService.resetTimers()
            }
        }
    }

    /**
     * Builds one CurrencyAccrual from stored earned and bought resources. The timestamp argument
     * is a session id. For example, passing user X with correctionTimestamp 500 stamps the event
     * 500, adds it for X and clears only X's resources. With no user, the active user is used for
     * both steps.
     */
    private fun prepareCurrencyAccrualEvent(
        timestamp: Long,
        currentLevel: Int,
        correctionTimestamp: Long? = null,
        user: User? = null
    ) {
        val quantity = projectService.numberOfCurrencies
        val earned = currencyAccrualService.getEarnedResources(quantity, user)
        val bought = currencyAccrualService.getBoughtResources(quantity, user)
        val currencyAccrual = CurrencyAccrual(currentLevel, bought, earned, timestamp)
        // A saved creation time replaces the session id as the event timestamp, so replayed
        // accruals keep their original time.
        correctionTimestamp?.also {
            currencyAccrual.timestamp = it
        }
        // Events and resource removal go to the same user: either the one passed in or the active
        // user, never a mix.
        if (user != null) {
            eventsService.addEvent(currencyAccrual, user)
            currencyAccrualService.removeResources(user)
        } else {
            eventsService.addEvent(currencyAccrual)
            currencyAccrualService.removeResourcesForActiveUser()
        }
    }

    /**
     * A cleared people card triggers the normal flush. Filled custom params force a people event
     * with true before sending.
     */
    private fun preparePeopleCardCallback() {
        peopleService.setOnClearedCard { sendBufferedEvents() }
        peopleService.setOnFilledCustomParams {
            peopleService.generatePeopleEvent(true)
            reportService.sendBufferedEvents()
        }
    }

    /**
     * After each report send, the request and alive timers restart, but only while tracking is on
     * and an activity is active. This pushes the next periodic send and alive ping back.
     */
    private fun prepareReportSendCallback() = reportService.setOnReportSendAction {
        QueueManager.runIncoming {
            if (projectService.trackingAvailable && activityService.isActive) {
                timerService.resetRequestTimer()
                timerService.resetAliveTimer()
            }
        }
    }

    /**
     * Wires timer ticks to their actions. The alive tick queues itself inside sendAlive, and the
     * other ticks are wrapped in QueueManager.runIncoming here.
     */
    private fun prepareTimersCallback() = with(timerService) {
        setOnAliveTimerTick { sendAlive() }
        setOnCurrencyAccrualTimerTick {
            QueueManager.runIncoming {
                Logger.debug("Currency accrual timer tick")
                addCurrencyAccrual()
            }
        }
        setOnRequestTimerTick {
            QueueManager.runIncoming {
                peopleService.generatePeopleEvent(false)
                reportService.sendBufferedEvents()
            }
        }
        setOnActivityTimerTick {
            QueueManager.runIncoming {
                servicesFactory.activityService.updateLastBackgroundTime()
            }
        }
        // Unlike the timer ticks, this handler is not wrapped in QueueManager.runIncoming. It
        // sends on whatever thread eventsService invokes it from.
        eventsService.setOnFullStackAction {
            Logger.debug("There are enough events for dispatching")
            reportService.sendBufferedEvents()
        }
    }

    /**
     * Clears buffered events, reports and both resource stores. It is used when tracking is turned
     * off so nothing collected earlier can be sent later.
     */
    private fun removeEventsAndResources() {
        eventsService.removeAllEvents()
        reportService.removeAllReports()
        levelResourceService.removeAllResources()
        currencyAccrualService.removeAllResources()
    }

    private fun removeInactiveUsers() {
        removeUsers(userService.inactiveUsers)
    }

    /**
     * An empty list returns before logging or touching any service. Otherwise each service drops
     * data for the same users, and the remote config folders are removed by the same id list.
     */
    private fun removeUsers(users: List<User>) {
        if (users.isEmpty()) return
        // A null userId becomes "", both in the log and in the ids passed to
        // removeInactiveConfigFolders.
        val userIds = users.map { it.userId ?: "" }
        Logger.debug("Remove inactive users [${userIds.joinToString(",")}]")
        userService.removeInactiveUsersData(users)
        eventsService.removeInactiveUsers(users)
        currencyAccrualService.removeInactiveUsers(users)
        levelResourceService.removeInactiveUsers(users)
        reportService.removeInactiveUsers(users)
        peopleService.removeInactiveUsers(users)
        Core.instance.remoteConfigStorage
            .removeInactiveConfigFolders(userIds)
    }

    /**
     * Runs on the incoming queue. The Alive event goes through sendFlashEvent rather than into
     * eventsService's buffer, and no event is sent without a session.
     */
    private fun sendAlive() {
        QueueManager.runIncoming {
            // Skipped whenever the validator excludes this event code.
            if (Validator.isExcluded("al", null)) return@runIncoming
            activityService.sessionId?.also {
                reportService.sendFlashEvent(Alive(it))
            }
        }
    }

    /**
     * Adds a DeviceInfo event built from device constants, resolution, advertising id and device
     * identifiers. The event is only buffered here, and callers flush afterwards. It runs from
     * startSDK, setUserId and replaceUserId.
     */
    private fun sendDeviceInfo() {
        if (Validator.isExcluded("di", null)) return
        val deviceConstants = projectService.deviceConstants
        val deviceResolution = projectService.deviceResolution
        val token: String?
        val limitAdTracking: Boolean

        // Without an advertising id, ad tracking is reported as limited
        when (val adId = projectService.advertisingId) {
            is AdvertisingIdResult.AdvertisingId -> {
                limitAdTracking = adId.isLimitAdTrackingEnabled
                token = adId.token
            }

            else -> {
                limitAdTracking = true
                token = null
            }
        }
        val deviceIds = projectService.deviceIdentifiers
        val deviceInfo = DeviceInfo(
            deviceConstants.deviceVersionKey,
            deviceConstants.osKey,
            deviceResolution.screenDPI,
            deviceResolution.screenResolution,
            deviceResolution.screenInches,
            deviceConstants.manufacturer,
            deviceConstants.model,
            deviceConstants.timezoneOffset,
            if (deviceConstants.isRooted) 1 else 0,
            limitAdTracking,
            deviceConstants.userAgent,
            googleAdId = token,
            deviceUDID = deviceIds.uuid,
            deviceType = deviceConstants.deviceType
        )

        // androidId and instanceId are filled only when the device owner is anything other than
        // DTDPlatformOwner.Other. Otherwise they keep their default values.
        if (projectService.deviseOwner != DTDPlatformOwner.Other) {
            deviceInfo.androidId = deviceConstants.androidId
            deviceInfo.instanceId = deviceConstants.odin
        }
        eventsService.addEvent(deviceInfo)
    }

    /**
     * Requests referrer data once per install flag. isRefererSent becomes true only inside the
     * callback, after the Referral is added and sent. If the data never arrives, a later start
     * tries again.
     */
    private fun sendReferrer() {
        if (Validator.isExcluded("rf", null)) return
        if (projectService.isRefererSent) return
        activityService.sessionId?.also { sessionId ->
            projectService.getReferrerData {
                eventsService.addEvent(Referral(sessionId, null, it))
                reportService.sendBufferedEvents()
                projectService.isRefererSent = true
            }
        }
    }

    /**
     * Start-up order matters. Saved accruals are replayed before a new session exists, then
     * DeviceInfo is buffered before SessionStart so both go in the same flush. After that come the
     * referrer and the people event, then the validator update and config request.
     */
    private fun startSDK() {
        if (started) Logger.error("The SDK is already running!")
        // When an activity is already active, the start is abandoned and started stays unchanged.
        if (activityService.isActive) {
            Logger.error("Activity cannot be launched before the SDK starts!")
            return
        }
        addSavedCurrencyAccrualResources()
        sendDeviceInfo()
        startActivity()
        sendReferrer()
        peopleService.generatePeopleEvent(true)
        reportService.sendBufferedEvents()
        projectService.updateValidator()
        analyticsConfigService.receiveAnalyticsConfig()
        // With stored ids that need no reset, the known id is pushed to the callback via
        // forceUpdate. Otherwise the ids are requested from the backend.
        if (userService.isIdentifierRequestsEnable) {
            if (userService.hasElteNixIds() && !userService.needResetElteNixIds()) {
                forceUpdate()
            } else {
                analyticsConfigService.receiveUserBackendIds()
            }
        }
        started = true
    }

    /**
     * Dropped silently when there is no session. The event is only buffered and leaves with the
     * next flush or when the buffer fills.
     */
    override fun adImpression(
        network: String,
        revenue: Double,
        placement: String?,
        unit: String?
    ) {
        activityService.sessionId?.also { sessionId ->
            val adImpression = AdImpression(
                sessionId,
                network,
                revenue,
                "sdk",
                placement,
                unit,
                userService.inProgressData
            )
            eventsService.addEvent(adImpression)
        }
    }

    /**
     * Acts only on state changes. Enable while off sets the flag and adds TrackingStatus(true) but
     * starts no activity. Disable while on wipes stored data, stops timers and invalidates backend
     * ids. Any other combination changes nothing.
     */
    override fun applyAnalyticsConfiguration(validConfiguration: DTDAnalyticsConfiguration) {
        val trackingAvailability = validConfiguration.trackingAvailability
        if (!projectService.trackingAvailable && trackingAvailability == DTDTrackingStatus.Enable) {
            projectService.trackingAvailable = true
            eventsService.addEvent(TrackingStatus(true))
        }
        if (projectService.trackingAvailable && trackingAvailability == DTDTrackingStatus.Disable) {
            removeEventsAndResources()
            timerService.stopTimers()
            projectService.trackingAvailable = false
            analyticsConfigService.invalidateUserBackendIds()
        }
        // A configured level goes through setCurrentLevel, so a differing level also flushes
        // accruals for the old level.
        validConfiguration.currentLevel?.also { setCurrentLevel(it) }
    }

    /**
     * Needs no session. The same amount is recorded twice: once as a level resource, totalled
     * later into LevelUp, and once as a pending currency accrual, flushed by the timer or by level
     * and session changes.
     */
    override fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType
    ) {
        // The accrual type's numeric value is mapped to a LevelResourceType through
        // LevelResourceType.fromLong.
        levelResourceService.addLevelResource(
            LevelResource(
                type = LevelResourceType.fromLong(accrualType.value),
                name = currencyName,
                amount = currencyAmount.toLong()
            )
        )
        currencyAccrualService.addCurrencyAccrual(
            CurrencyAccrualResource(
                type = accrualType,
                name = currencyName,
                value = currencyAmount.toLong(),
                source = source
            )
        )
    }

    /**
     * At most one CurrentBalance per session for the active user. Repeat calls only log a warning.
     * setUserId clears the mark when a counted non-default user switches.
     */
    override fun currentBalance(balances: Map<String, Long>) {
        activityService.sessionId?.also { sessionId ->
            if (userService.isBalanceSentForActiveUser) Logger.warning("The CurrentBalance event is already sent, in this game session")
            else {
                val userLevel = userService.userLevel
                eventsService.addEvent(CurrentBalance(sessionId, balances, userLevel))
                userService.changeCurBalanceSentMark(true)
            }
        }
    }

    /**
     * The event carries the active user's level and in-progress progression data. It is dropped
     * when there is no session.
     */
    override fun customEvent(eventName: String, parameters: Map<String, Any>) {
        activityService.sessionId?.also { sessionId ->
            val customEvent = CustomEvent(
                userService.userLevel,
                sessionId,
                eventName,
                parameters,
                userService.inProgressData
            )
            eventsService.addEvent(customEvent)
        }
    }

    /**
     * Finishes only the progression currently stored as the user's location. The event is built
     * from the start parameters held in that location plus the finish parameters.
     */
    override fun finishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ) {
        val location = userService.location
        if (location == null) {
            Logger.warning("Progression event can't be finished!\n\tDoesn't have any started progression events")
            return
        }
        // A name mismatch leaves the started location in place, so the right name can still finish
        // it later.
        if (location.name != eventName) {
            Logger.warning("Progression event can't be finished!\n\tStarted progression event name is [${location.name}]\n\tCurrent event name is [$eventName]")
            return
        }

        activityService.sessionId?.also { sessionId ->
            val currentTimeStamp = System.currentTimeMillis()
            var duration = parameters.duration
            // A non-positive duration is replaced by the elapsed seconds, rounded up. For example,
            // a start 2500 ms ago gives ceil(2.5) = 3.
            if (duration <= 0) {
                duration =
                    ceil((currentTimeStamp - location.timestamp) / 1000.0).toInt()
            }
            // A duration of exactly zero, for example a finish in the same millisecond as the
            // start, is sent as null instead of 0.
            val progressionParameter = ProgressionParameter(
                parameters.successfulCompletion,
                if (duration != 0) duration else null,
                location.difficulty,
                location.source
            )
            val progressionEvent = ProgressionEvent(
                sessionId,
                userService.userLevel,
                eventName,
                progressionParameter,
                parameters.spent,
                parameters.earned
            )
            eventsService.addEvent(progressionEvent)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
            // The location is cleared only after the event is queued and flushed. Without a
            // session, none of this runs and the location stays.
            userService.clearLocation(false)
            Logger.info("The ProgressionEvent: [$eventName] is finished")
        }
    }

    /**
     * Invokes the identifiers callback only when the device identifiers are valid. Nothing happens
     * when no callback is set.
     */
    override fun forceUpdate() {
        projectService.deviceIdentifiers.also {
            if (it.isValid()) {
                onBackendIdentifiersUpdate?.invoke(it.eltenixId)
            }
        }
    }

    override fun getActiveUserId(): String? {
        return userService.activeUserId
    }

    /**
     * Maps the boolean project flag to 1 or 0 for callers that need a number.
     */
    override fun getCountingFlag(): Int {
        return if (projectService.isUserCounting) 1 else 0
    }

    override fun getCurrentLevel(completionHandler: (Int) -> Unit) {
        completionHandler(userService.userLevel)
    }

    override fun getCustomEventParamsCount(): Int {
        return projectService.paramsCount()
    }

    override fun getDeviceId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.deviceIdentifiers.deviceIdentifier)
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.obfuscatedAccountId)
    }

    override fun getOnBackendIdentifiersUpdate(): ((Long) -> Unit)? {
        return onBackendIdentifiersUpdate
    }

    override fun getSDKVersion(completionHandler: (String) -> Unit) {
        completionHandler(projectService.SDKVersion)
    }

    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) {
        completionHandler(projectService.trackingAvailable)
    }

    override fun getUserCounting(): ((Boolean) -> Unit)? {
        return userCounting
    }

    override fun getUserId(completionHandler: (String) -> Unit) {
        // An empty string stands for no active user.
        completionHandler(userService.activeUserId ?: "")
    }

    /**
     * Maps each userId to 1 for the default user and 0 otherwise. Users with a null id are left
     * out.
     */
    override fun getUsersData(): Map<String, Int> {
        return userService.allUsers.mapNotNull { user ->
            user.userId?.let { it to if (user.isDefaultUser) 1 else 0 }
        }.toMap()
    }

    /**
     * With a session, the level change is recorded as a LevelUp event. Without a session, the
     * level is stored only when tracking is off; with tracking on, it is ignored.
     */
    override fun levelUp(level: Int, balances: Map<String, Long>) {
        val sessionId = activityService.sessionId
        if (sessionId != null) {
            // Pending accruals are flushed first, so they are stamped with the level being left.
            addCurrencyAccrual()
            val userLevel = userService.userLevel
            val inProgressData = userService.inProgressData
            val levelUp = LevelUp(
                level,
                sessionId,
                balances,
                userProgressionEvents = inProgressData
            )

            // Resource totals are attached only for a step of exactly one. From level 4,
            // levelUp(5) carries spent, earned and bought, while levelUp(7) or levelUp(3) carries
            // only the balances.
            if (level == userLevel + 1) {
                projectService.numberOfCurrencies.also {
                    levelUp.spent = levelResourceService.getSpendResources(it)
                    levelUp.earned = levelResourceService.getEarnedResources(it)
                    levelUp.bought = levelResourceService.getBoughtResources(it)
                }
            }
            // The level is stored before the event is added and sent. The per-level stores are
            // cleared only after the flush, so the next level starts empty.
            userService.resourceAggregation(true)
            userService.userLevel = level
            eventsService.addEvent(levelUp)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            currencyAccrualService.removeResourcesForActiveUser()
        } else if (!projectService.trackingAvailable) userService.userLevel = level
    }

    /**
     * Registers all service callbacks. Timer ticks, config updates, report sends and people-card
     * changes reach this object only after it has run.
     */
    override fun prepareCallBacks() {
        prepareTimersCallback()
        prepareConfigCallback()
        prepareReportSendCallback()
        preparePeopleCardCallback()
    }

    /**
     * Only the keys present in utmData are filled, and missing ones are passed as null. The
     * session id is used as the event timestamp, and without a session the call is dropped and
     * isRefererSent stays false.
     */
    override fun referrer(utmData: Map<DTDReferralProperty, String>) {
        if (projectService.isRefererSent) return Logger.info("The referrer has been sent")
        activityService.sessionId?.also { timestamp ->
            val source = utmData[DTDReferralProperty.Source]
            val name = utmData[DTDReferralProperty.Campaign]
            val content = utmData[DTDReferralProperty.Content]
            val medium = utmData[DTDReferralProperty.Medium]
            val term = utmData[DTDReferralProperty.Term]

            eventsService.addEvent(
                Referral(
                    source = source,
                    timestamp = timestamp,
                    name = name,
                    content = content,
                    medium = medium,
                    term = term,
                )
            )
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
            // Set after the flush, so a second call, or the automatic sendReferrer, is skipped.
            projectService.isRefererSent = true
        }
    }

    /**
     * Renames a stored user. The source id must exist, and the target must differ from the device
     * id and from the source. Each failure logs a warning and changes nothing.
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        val allUsers = userService.allUsers
        val fromUser = allUsers.find { it.userId == fromUserId } ?: run {
            Logger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!")
            return
        }
        val deviceId = projectService.deviceIdentifiers.deviceIdentifier
        if (toUserId == deviceId) {
            Logger.warning("The toUserId matches the device ID [$deviceId]!\n\tReplace not possible!")
            return
        }
        if (fromUserId == toUserId) {
            Logger.warning("The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!")
            return
        }
        val activeId = userService.activeUserId
        // An existing user with the target id is deleted first. When that user is active,
        // fromUserId is activated beforehand, so the user being removed is no longer the active
        // one.
        allUsers.find { it.userId == toUserId }?.also {
            if (activeId == toUserId) {
                userService.activateUser(fromUserId)
            }
            removeUsers(listOf(it))
        }
        // The remote config is renamed here only when neither id belongs to the user active at the
        // start of the call.
        if (activeId != fromUserId && activeId != toUserId) {
            Core.instance.remoteConfigStorage
                .renameConfig(fromUserId, toUserId)
        }
        userService.replaceUserId(fromUser, toUserId)
        // Backend ids are requested for the renamed user only if it has none and tracking is on.
        if (userService.isIdentifierRequestsEnable && !userService.hasElteNixIds()) {
            if (projectService.trackingAvailable)
                analyticsConfigService.receiveUserBackendIds()
        }
        // When the active user changed during the rename and the now-active user is non-default
        // under user counting, its progression location is cleared.
        if (!userService.isDefaultUser && projectService.isUserCounting && activeId != userService.activeUserId)
            userService.clearLocation(true)

        Logger.info("User: [$fromUserId] renamed to [$toUserId]")
        // DeviceInfo is re-sent and flushed only when the rename touched the user that was active.
        if (activeId == fromUserId || activeId == toUserId) {
            sendDeviceInfo()
            sendBufferedEvents()
        }
    }

    /**
     * Always builds a people event with false before sending, so every flush carries current
     * people data.
     */
    override fun sendBufferedEvents() {
        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
    }

    /**
     * A changed level first flushes accruals under the old level and clears its level resources.
     * The new level is stored even when it is unchanged.
     */
    override fun setCurrentLevel(currentLevel: Int) {
        val id = userService.activeUserId
        if (currentLevel != userService.userLevel) {
            addCurrencyAccrual()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(false)
        }
        userService.userLevel = currentLevel
        Logger.info("Set level [$currentLevel] for user [${id ?: ""}]")
    }

    override fun setOnBackendIdentifiersUpdate(callback: ((Long) -> Unit)?) {
        onBackendIdentifiersUpdate = callback
        analyticsConfigService.setOnIdentifiersUpdate(callback)
    }

    /**
     * Setting the current value again only logs, but true still adds another TrackingStatus(true).
     */
    override fun setTrackingAvailability(value: Boolean) {
        if (projectService.trackingAvailable == value) {
            Logger.info("Tracking status is already ${if (value) "Enable" else "Disable"}")
            if (value) eventsService.addEvent(TrackingStatus(true))
        } else {
            if (value) {
                projectService.trackingAvailable = value
                eventsService.addEvent(TrackingStatus(true))
                // The first enable runs the full startSDK. A later re-enable resumes by sending,
                // starting an activity and re-requesting config and backend ids.
                if (!started) {
                    startSDK()
                } else {
                    reportService.sendBufferedEvents()
                    startActivity()
                    analyticsConfigService.receiveAnalyticsConfig()
                    analyticsConfigService.receiveUserBackendIds()
                }
            } else {
                // Stored data is wiped before stopActivity, which then buffers UserEngagement and
                // flushes. TrackingStatus(false) is added and sent next, and the flag is cleared
                // only after that final send.
                removeEventsAndResources()
                stopActivity()
                eventsService.addEvent(TrackingStatus(false))
                sendBufferedEvents()
                projectService.trackingAvailable = value
                analyticsConfigService.invalidateUserBackendIds()
            }
        }
    }

    override fun setUserCounting(userCounting: ((Boolean) -> Unit)?) {
        this.userCounting = userCounting
    }

    /**
     * Returns silently when there is no active user. Otherwise it rejects an unchanged id, the
     * device id, and an empty id while already default, with a warning each.
     */
    override fun setUserId(newUserId: String) {
        val activeUserId = userService.activeUserId ?: return
        if (activeUserId == newUserId) {
            Logger.warning("The current userId is equal to the new userId [$newUserId]!")
            return
        }
        if (newUserId == projectService.deviceIdentifiers.deviceIdentifier) {
            Logger.warning("The userId matches the deviceId [$newUserId]!\n\tSetting up a userId is not possible")
            return
        }

        if (userService.isDefaultUser && newUserId == "") {
            Logger.warning("The current user is already a default user")
            return
        }

        // Clears the current-balance mark so the next user can send CurrentBalance in its own
        // session.
        if (!userService.isDefaultUser && projectService.isUserCounting) userService.changeCurBalanceSentMark(
            false
        )

        // A counted non-default user is switched by closing the session, activating the new id,
        // clearing its location and re-sending DeviceInfo before a new session starts. Otherwise
        // only the active user changes.
        if (!userService.isDefaultUser && projectService.isUserCounting) {
            addCurrencyAccrual()
            stopActivity()
            userService.activateUser(newUserId)
            userService.clearLocation(true)
            sendDeviceInfo()
            startActivity()
            reportService.sendBufferedEvents()
        } else userService.activateUser(newUserId)
        Logger.info("The userId [$activeUserId] changed to [${userService.activeUserId ?: ""}]!")
        if (userService.isDefaultUser) Logger.debug("Default user activated!")
        // Backend ids are requested for the new active user if it has none and tracking is on.
        if (userService.isIdentifierRequestsEnable && !userService.hasElteNixIds() && projectService.trackingAvailable) {
            analyticsConfigService.receiveUserBackendIds()
        }
    }

    /**
     * Uses the session id as the event timestamp and is dropped when there is no session.
     */
    override fun socialNetworkConnect(socialNetwork: String) {
        activityService.sessionId?.also { sessionId ->
            val userLevel = userService.userLevel
            val inProgressData = userService.inProgressData
            eventsService.addEvent(
                SocialConnect(
                    userLevel = userLevel,
                    timestamp = sessionId,
                    socialNetwork = socialNetwork,
                    userProgressionEvents = inProgressData
                )
            )
        }
    }

    /**
     * Same as socialNetworkConnect, with reason passed as the post type.
     */
    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        activityService.sessionId?.also { sessionId ->
            val userLevel = userService.userLevel
            val inProgressData = userService.inProgressData
            eventsService.addEvent(
                SocialPost(
                    userLevel = userLevel,
                    timestamp = sessionId,
                    socialNetwork = socialNetwork,
                    postType = reason,
                    userProgressionEvents = inProgressData
                )
            )
        }
    }

    /**
     * The session service is started before any check. Nothing else happens when an activity is
     * already active.
     */
    override fun startActivity() {
        sessionService.startSessionService()
        if (activityService.isActive) return
        if (projectService.trackingAvailable) {
            Logger.debug("Start activity")
            // SessionStart is added and flushed only when activityService reports a new activity
            // started and a session id exists. Timers start whenever tracking is on.
            if (activityService.startActivity()) {
                activityService.sessionId?.also { sessionId ->
                    eventsService.addEvent(
                        SessionStart(
                            appVersion = AndroidApplication(context).versionCode,
                            sessionTimestamp = sessionId,
                            userLevel = userService.userLevel,
                            userProgressionEvents = userService.inProgressData
                        )
                    )
                    reportService.sendBufferedEvents()
                }
            }
            timerService.startTimers()
        } else Logger.info("SDK not active!\n\t Tracking status is Disable!")
    }

    /**
     * Needs no session and adds no event. It only stores the location, whose timestamp
     * finishProgressionEvent later uses to derive the duration.
     */
    override fun startProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters,
    ) {
        userService.activateLocation(Location(eventName, parameters.source, parameters.difficulty))
    }

    /**
     * Does nothing unless an activity is active. Pending accruals and the people event are built
     * before the activity stops, while a session id still exists.
     */
    override fun stopActivity() {
        if (activityService.isActive) {
            Logger.debug("Stop activity")
            addCurrencyAccrual()
            peopleService.generatePeopleEvent(false)
            // The session id is read before the activity is stopped, so UserEngagement carries the
            // session being closed.
            val sessionId = activityService.sessionId
            val length = activityService.stopActivity()
            if (sessionId != null && length != null) {
                // A zero length logs instead of adding an event. A null session or null length
                // skips both.
                if (length > 0) {
                    val userLevel = userService.userLevel
                    val inProgressData = userService.inProgressData
                    eventsService.addEvent(
                        UserEngagement(
                            timestamp = sessionId,
                            userLevel = userLevel,
                            length = length,
                            userProgressionEvents = inProgressData
                        )
                    )
                } else Logger.debug("The user engagement event was not generated, session length is zero")
            }
            reportService.sendBufferedEvents()
            timerService.stopTimers()
            sessionService.stopSessionService()
        }
    }

    /**
     * With tracking off, the SDK does not start. TrackingStatus(false) goes out through
     * sendFlashEvent instead.
     */
    override fun tryStartSDK() {
        if (projectService.trackingAvailable) startSDK()
        else {
            reportService.sendFlashEvent(TrackingStatus(false))
            Logger.info("SDK not active!\n\tTracking status is Disable!")
        }

    }

    /**
     * A step is recorded at most once. It is marked right after its event is added, so repeats
     * fall to the warning branch.
     */
    override fun tutorial(step: Int) {
        val sessionId = activityService.sessionId
        if (sessionId != null && !userService.isTutorialStepMarked(step)) {
            val userLevel = userService.userLevel
            val inProgressData = userService.inProgressData
            val tutorial = Tutorial(userLevel, sessionId, step, inProgressData)
            eventsService.addEvent(tutorial)
            userService.markTutorialStep(step)
        } else Logger.warning("Tutorial step [$step] is already used")
    }

    /**
     * Each spent currency is also stored as a Spent level resource for the next LevelUp. For
     * example, {"gold": 50} becomes spent {"gold": 50L} plus a Spent resource of 50 for gold.
     * Without a session, nothing is recorded.
     */
    override fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ) {
        activityService.sessionId?.also { sessionId ->
            val userLevel = userService.userLevel
            val spent = resources.mapValues { (currencyName, amount) ->
                amount.toLong().also {
                    levelResourceService.addLevelResource(
                        LevelResource(
                            type = LevelResourceType.Spent,
                            name = currencyName,
                            amount = it
                        )
                    )
                }
            }
            val inProgressData = userService.inProgressData
            eventsService.addEvent(
                VirtualCurrencyPayment(
                    userLevel = userLevel,
                    timestamp = sessionId,
                    price = purchaseAmount,
                    spent = spent,
                    purchaseType = purchaseType,
                    purchaseId = purchaseId,
                    userProgressionEvents = inProgressData
                )
            )
        }
    }
}
