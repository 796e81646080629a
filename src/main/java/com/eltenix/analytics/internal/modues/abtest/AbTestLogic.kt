/*
 * Picks A/B-test experiments for the active user and delivers the resulting remote config to
 * storage and to an optional listener. prepareCallbacks registers the backend, offer and service
 * handlers, and the backend and offer handlers run their work through QueueManager.runIncoming. A
 * config response applies the remote parameters and prunes expired experiments, recomputes the
 * audience state, and then keeps the active experiment, takes a locally matching one or starts
 * searching. Searching installs an eventProvider on the event controller, so each event is checked
 * against the suitable experiments. A match stops report sending, requests backend offers and
 * starts an activation task, and either the offer response or the task's timeout resumes
 * reporting. The experiment marker and eventProvider on the event controller, together with the
 * foreground flag, are the state that these paths share.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeKey
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.external.abtest.DTDRemoteConfigUpdate
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * Both listeners are optional. With remoteConfigLsn null, updateConfig notifies no one and every
 * user change takes the full changeUser reset.
 */
internal class AbTestLogic(
    servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    remoteConfigLsn: DTDRemoteConfigListener? = null,
    remoteTestConfigLsn: RemoteTestConfigListener? = null
) : IAbTestLogic {

    /**
     * Every service is read from the factory once, while the object is being constructed, and is
     * kept for its whole lifetime.
     */
    private val abTestConfigService = servicesFactory.abTestConfigService
    private val remoteConfigService = servicesFactory.remoteConfigService
    private val involvedExpService = servicesFactory.involvedExperimentsService
    private val suitableExpService = servicesFactory.suitableExperimentsService
    private val userConfigService = servicesFactory.userConfigService
    private val taskService = servicesFactory.taskService
    private val reportService = servicesFactory.reportService
    private val userService = servicesFactory.userService
    private val projectService = servicesFactory.projectService
    private val peopleService = servicesFactory.peopleService
    private var remoteConfigListener = remoteConfigLsn
    private val abTestConfigListener = remoteTestConfigLsn
    /**
     * Starts true and is toggled by startActivity and stopActivity. Only the offer no-connection
     * handler reads it, so offers are not retried in the background.
     */
    private var isApplicationForeground = true

    /**
     * Drops all per-user experiment state, including the activation task, markers, provider,
     * audience marks and suitable list, and then runs configActualization again for the new user.
     */
    private fun changeUser() {
        Logger.debug("[A/B-Test Module] changeUser called")
        taskService.activationTask.stopTask()
        // A pending offer stopped report sending; with its window gone, nothing else restarts it.
        if (!eventController.isReportSendingEnable) startReportSending()
        remoteConfigService.clearUpdatedKeys()
        eventController.experimentMarker = null
        eventController.eventProvider = null
        involvedExpService.stopActiveExperiment()
        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.clearTemporaryProcessedExperiments()
        suitableExpService.setSuitableExperiments(null)

        // Parameter version, experiment state, level and audience state are reset before
        // configActualization, so the new user's stored data is evaluated without values carried
        // over from the old user.
        remoteConfigService.resetParametersVersion()
        remoteConfigService.createExperimentState()
        userConfigService.setCurrentUserLevel(null)
        suitableExpService.resetAudienceState()
        remoteConfigService.setResetConfigState(false)
        configActualization()
    }

    /**
     * Requests the AB config and then restores the stored experiment marker if there is one.
     * Config is pushed in that branch only when a migration is needed. With no marker, a local
     * match hands over to the offer flow; otherwise parameters are mapped without an experiment
     * and the search starts.
     */
    private fun configActualization() {
        abTestConfigService.receiveABConfig()
        val needMigrateABTest = remoteConfigService.needMigrateABTest()

        val experimentMarker = involvedExpService.tryLoadExperimentMarker()
        when {
            experimentMarker != null -> {
                eventController.experimentMarker = experimentMarker
                involvedExpService.activateExperimentMarker(experimentMarker)
                userConfigService.toRemoteConfigParameters(experimentMarker)
                if (needMigrateABTest) updateConfig()
            }

            !trySearchLocalExperiment() -> {
                userConfigService.toRemoteConfigParameters(null)
                startSearchExperiment()
            }
        }
    }

    /**
     * False when no marker is stored. A true result makes updateConfig and getConfig split the
     * testing experiment's values into their own map.
     */
    private fun isTestingExperiment(): Boolean {
        val experimentMarker = involvedExpService.tryLoadExperimentMarker() ?: return false
        return involvedExpService.isExperimentTesting(experimentMarker.experimentId)
    }

    private fun offerCallBacks() {
        abTestConfigService.setOfferUpdate { suitableOffers, configResponse ->
            QueueManager.runIncoming {
                // Read before stopTask, because it decides the branch and the task is stopped
                // either way.
                val isTimeoutValid = taskService.activationTask.isTimeoutValid
                taskService.activationTask.stopTask()

                // A late response arrives after the timeout handler has already restarted the
                // search. Here only an empty offer is recorded, as a refusal of the experiments
                // the response names.
                if (!isTimeoutValid) {
                    if (suitableOffers.isEmpty()) {
                        remoteConfigService.markAsRefused(configResponse.suitableExperiments)
                    }
                    return@runIncoming
                }

                // No accepted offer: the named experiments are refused, pending parameters are
                // pushed, and the search restarts with local parameters.
                if (suitableOffers.isEmpty()) {
                    remoteConfigService.markAsRefused(configResponse.suitableExperiments)
                    Logger.info("[A/B-Test Module] Suitable experiments [${configResponse.suitableExperiments}] marked as refused")

                    if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                        updateConfig()
                    }
                    restartSearchExperiment()
                    return@runIncoming
                }

                // Only the first offer is used, and any further offers are ignored.
                val involvedExperiment = suitableOffers.firstOrNull() ?: return@runIncoming
                val experimentMarker =
                    ExperimentMarker(involvedExperiment.id, involvedExperiment.group)
                Logger.info("[A/B-Test Module] Offer accept experiment id:[${experimentMarker.experimentId}] group:[${experimentMarker.group}]")
                involvedExpService.activateExperimentMarker(experimentMarker)

                // Every parameter key of the newly active experiment is reported with source
                // AbTest. For example, keys [a, b] give {a=AbTest, b=AbTest}.
                remoteConfigService.saveUpdatedKeys(
                    remoteConfigService.getActiveExperimentParameterKeys()
                        .associateWith { DTDRemoteConfigSource.AbTest }
                )

                eventController.experimentMarker = experimentMarker
                // Clearing the provider stops the per-event search while the experiment runs, and
                // report sending is then resumed.
                eventController.eventProvider = null
                startReportSending()
                updateConfig()
            }
        }

        // Without a connection, the offer request is repeated only while the app is in the
        // foreground and the activation timeout is still valid. Otherwise the request is dropped,
        // and the timeout handler ends the wait.
        abTestConfigService.setOfferNoConnection {
            QueueManager.runIncoming {
                if (!isApplicationForeground) return@runIncoming

                if (taskService.activationTask.isTimeoutValid) {
                    abTestConfigService.receiveAbBackendOffers()
                }
            }
        }

        // An offer that reports a user change is only logged, as a warning with an empty message.
        abTestConfigService.setOfferUserChanged { Logger.warning("", it) }
    }

    private fun prepareBackendCallBacks() {
        abTestConfigService.setConfigUpdate { backendResponse ->
            QueueManager.runIncoming {
                // Collects the keys that the parameter step below updates or deletes.
                val updateKeysResult = RemoteConfigDiff()

                val oldRemoteConfigVersion = remoteConfigService.getRemoteParametersProjectVersion()
                val migrateVersion = remoteConfigService.getLastSavedRemoteVersion()
                when {
                    //ResetState and Migrate
                    migrateVersion != null && remoteConfigService.getResetConfigState() -> {
                        remoteConfigService.clearVersion()
                        remoteConfigService.setResetConfigState(false)
                        return@runIncoming
                    }
                }

                when {
                    // A first or changed parameter version replaces the parameters, while the same
                    // version is merged into the current ones.
                    oldRemoteConfigVersion == null ||
                            //NewVersion
                            oldRemoteConfigVersion != backendResponse.remoteVersion -> {
                        val applyResult =
                            remoteConfigService.applyNewRemoteParameters(backendResponse)
                        updateKeysResult.add(applyResult)
                    }

                    //Same version
                    else -> {
                        val updateResult =
                            remoteConfigService.updateCurrentRemoteParameters(backendResponse)
                        updateKeysResult.add(updateResult)
                    }
                }

                // Captured before the experiments are re-applied, so the keys of an experiment
                // that expires in this response are still known for the key report.
                val experimentKeys = remoteConfigService.getActiveExperimentParameterKeys()

                val abTestProjectVersion = remoteConfigService.getAbTestsProjectVersion()
                val hasTestingExperiment =
                    backendResponse.abExperiments.any { it.isTesting }

                when {
                    // Experiments are re-applied when there is no stored version, when the version
                    // is new, or when the version is unchanged and a testing experiment is
                    // present. For example, stored 5, response 5 and no testing experiment only
                    // prune the expired experiments.
                    abTestProjectVersion == null ||

                            //Same version with a testing experiment
                            abTestProjectVersion == backendResponse.experimentsVersion && hasTestingExperiment ||

                            //New version
                            abTestProjectVersion != backendResponse.experimentsVersion -> {
                        remoteConfigService.applyAbTestConfig(backendResponse)
                        remoteConfigService.applyExperiments(backendResponse.abExperiments)
                    }

                    //Same version and no testing experiment
                    else -> remoteConfigService.deleteExpiredExperiments()
                }

                remoteConfigService.createExperimentState()

                // An expired active experiment is stopped, its marker is cleared, its test files
                // are deleted, and the test-config listener is told.
                val hasDeletedExperiment = remoteConfigService.activeExperimentIsExpired()
                when {
                    hasDeletedExperiment -> {
                        involvedExpService.stopActiveExperiment()
                        eventController.experimentMarker = null
                        Core.instance.remoteConfigStorage.deleteTestExperimentFiles()
                        abTestConfigListener?.onDeleteExperimentConfig()
                    }
                }

                val updatedKeys = updateKeysWithActiveExperiment(
                    experimentKeys, updateKeysResult, hasDeletedExperiment
                )

                remoteConfigService.saveUpdatedKeys(updatedKeys)

                val userData =
                    remoteConfigService.enrichUserData(backendResponse.summaryBackendData)
                updateAudienceState(userData)

                // A non-empty suitable list means an offer is pending, so the offer handler
                // carries on from here.
                if (suitableExpService.getSuitableExperiments().isNotEmpty()) return@runIncoming

                // A started experiment only gets pending parameters pushed. A local match hands
                // over to processFoundExperiments. Only the last branch falls through to
                // startSearchExperiment.
                when {
                    tryUpdateParametersOnActiveExperiment() -> return@runIncoming
                    trySearchLocalExperiment() -> return@runIncoming
                    else -> if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                        updateConfig()
                    }
                }
                startSearchExperiment()
            }
        }

        // Registered at once, so a start without a connection still ends an experiment that has
        // expired locally.
        abTestConfigService.setConfigUpdateNoConnection {
            QueueManager.runIncoming {
                val experimentKeys = remoteConfigService.getActiveExperimentParameterKeys()

                // Expiry is checked only against local data. When the active experiment survives,
                // nothing else changes.
                remoteConfigService.deleteExpiredExperiments()
                val isActiveExperimentDeleted = remoteConfigService.activeExperimentIsExpired()
                when {
                    !isActiveExperimentDeleted -> return@runIncoming
                }

                involvedExpService.stopActiveExperiment()
                eventController.experimentMarker = null

                // The diff is empty, so only the experiment's keys are reported. Each is Remote if
                // it is among the actual default keys, and Defaults otherwise.
                val updatedKeys = updateKeysWithActiveExperiment(
                    experimentKeys, RemoteConfigDiff(), isActiveExperimentDeleted
                )
                remoteConfigService.saveUpdatedKeys(updatedKeys)

                when {
                    trySearchLocalExperiment() -> return@runIncoming
                    remoteConfigService.hasNotAppliedRemoteParameters() -> updateConfig()
                }
                startSearchExperiment()
            }
        }
    }

    /**
     * Buffered events are flushed before sending stops. The provider is cleared so that no further
     * search runs while the offer request and its activation timeout are pending. On timeout the
     * pending experiments are cancelled and the search restarts.
     */
    private fun processFoundExperiments(suitableExperiments: List<Long>) {
        Logger.info("[A/B-Test Module] Suitable experiment is found!")
        reportService.sendBufferedEvents()
        eventController.stopReportSending()
        eventController.eventProvider = null

        suitableExpService.setSuitableExperiments(suitableExperiments)

        abTestConfigService.receiveAbBackendOffers()
        taskService.activationTask.launchTask {
            timesUpOnActivatingFoundExperiment()
            restartSearchExperiment()
        }
    }

    /**
     * toDefaults is true only when called from resetConfig, which then restores the defaults
     * instead of the local parameters.
     */
    private fun restartSearchExperiment(toDefaults: Boolean = false) {
        if (toDefaults) {
            userConfigService.resetParametersToDefaults()
        } else {
            userConfigService.resetParametersToLocal()
        }
        involvedExpService.clearExperimentMarker()

        eventController.experimentMarker = null
        eventController.eventProvider = { eventObject -> searchSuitableExperiment(eventObject) }
        startReportSending()
    }

    private fun searchSuitableExperiment(eventObject: EventObject?) {
        // Once a marker has been found, events no longer trigger a search.
        if (involvedExpService.isMarkedExperimentFound()) return

        val suitableExperiments = suitableExpService
            .searchSuitableExperiments(eventObject)

        when {
            suitableExperiments.isEmpty() -> {}
            // A match counts only while report sending is enabled, so a match found while an offer
            // is pending is ignored. The triggering event is frozen, and startReportSending later
            // clears the frozen event.
            eventController.isReportSendingEnable -> {
                eventObject?.let {
                    eventController.freezeEvent(it)
                }
                processFoundExperiments(suitableExperiments)
            }
        }
    }

    private fun servicesCallBacks() {
        // The audience is recomputed only when the level differs from the saved audience level, or
        // when none is saved. For example, saved 3 and new 3 does nothing, while new 4 updates the
        // level and searches again.
        userService.setLevelIsChanged { level ->
            val savedLevel = suitableExpService.getAudienceStateLevel()
            when {
                savedLevel == null || level != savedLevel -> {
                    userConfigService.setCurrentUserLevel(level)
                    updateAudienceState(null)
                    searchSuitableExperiment(null)
                }
            }
        }

        userService.setUsersIdsForDelete { usersIds ->
            remoteConfigService.deleteRemoteDataForUsers(usersIds)
        }

        peopleService.setPeopleCardIsChanged {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }

        userService.setUserIsChanged { isNewUser ->
            when {
                // A new user with a config listener set keeps its experiment state and only has
                // its config folder renamed. Any other user change runs the full reset.
                remoteConfigListener == null || !isNewUser -> changeUser()
                else -> {
                    val activeUserId = userService.activeUserId
                    val newIsDefault = userService.isDefaultUser
                    Core.instance.remoteConfigStorage.renameActiveConfigFolder(activeUserId, newIsDefault)
                }
            }
        }
    }

    /**
     * Clears the frozen event before sending resumes, and then flushes the events buffered while
     * sending was stopped.
     */
    private fun startReportSending() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    /**
     * Checks the current state at once with no event, and then installs the provider so that every
     * later event is checked as well.
     */
    private fun startSearchExperiment() {
        updateAudienceState(null)
        searchSuitableExperiment(null)
        eventController.eventProvider = { searchSuitableExperiment(it) }
    }

    /**
     * Runs when the activation window expires. Pending suitable experiments are marked processed,
     * so they are not offered again, and pending parameters are pushed. The caller then restarts
     * the search.
     */
    private fun timesUpOnActivatingFoundExperiment() {
        val suitableExperiments = suitableExpService.getSuitableExperiments()
        when {
            suitableExperiments.isNotEmpty() -> {
                Logger.warning("[A/B-Test Module] Involved experiments [${suitableExperiments.joinToString(", ")}] was cancelled.\n\tReason: time is over")
                suitableExpService.markAsProcessed(suitableExperiments)
            }
        }
        if (remoteConfigService.hasNotAppliedRemoteParameters()) {
            updateConfig()
        }
    }

    /**
     * At start, a stored marker for a testing experiment is refused and cleared, unless testing
     * experiments are to be cached. This keeps configActualization from reactivating it.
     */
    private fun tryClearTestExperiment() {
        when {
            involvedExpService.isNeedCacheTestingExperiment() -> return
        }
        involvedExpService.tryLoadExperimentMarker()?.run {
            when {
                //Refuse to start a saved test experiment
                involvedExpService.isExperimentTesting(experimentId) -> {
                    remoteConfigService.markAsRefused(listOf(experimentId))
                    involvedExpService.clearExperimentMarker()
                }
            }
        }
    }

    /**
     * Returns true only when local experiments exist and at least one matches. The true result
     * means the offer flow has already started.
     */
    private fun trySearchLocalExperiment(): Boolean {
        if (suitableExpService.hasLocalExperiments()) {
            updateAudienceState(null)
            val suitableExperiments = suitableExpService
                .searchSuitableExperiments(null)

            when {
                suitableExperiments.isNotEmpty() -> {
                    processFoundExperiments(suitableExperiments)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns true whenever an active experiment is started, whether or not anything was pushed.
     */
    private fun tryUpdateParametersOnActiveExperiment(): Boolean {
        when {
            involvedExpService.isActiveExperimentStarted() -> {
                if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                    updateConfig()
                }
                return true
            }
        }
        return false
    }

    /**
     * Combines the current level, the people parameters and the device screen, country and
     * language into the audience inputs. Earlier check marks are removed before the state is
     * recomputed.
     */
    private fun updateAudienceState(backendUserData: UserData?) {
        suitableExpService.run {
            val level = userConfigService.getCurrentUserLevel()
            val peopleData =
                People(level, 0, peopleService.getParameters(true), null)
            val deviceData = AudienceLocalData(
                projectService.deviceResolution.screenInches,
                remoteConfigService.getUserProperties()?.country,
                projectService.deviceConstants.language,
                currentLevel = level
            )
            removeAudienceCheckMarks()
            updateActiveAudienceState(
                deviceData,
                peopleData,
                backendUserData
            )
        }
    }

    /**
     * Does nothing without an active user id. The change list is read before the updated keys are
     * cleared. A testing experiment is written as a separate map next to the rest of the config,
     * and otherwise the full config is written with an empty map. The listener gets one change key
     * per changed parameter, in order.
     */
    private fun updateConfig() {
        val userID = userService.activeUserId ?: return
        userConfigService.toRemoteConfigParameters(null)
        val config = userConfigService.getUserConfig()
        val changes = userConfigService.getChangedConfigParams()

        val needSplitTestExperiment = isTestingExperiment()

        remoteConfigService.clearUpdatedKeys()
        Core.instance.remoteConfigStorage.updateNewConfig(config)

        if (needSplitTestExperiment) Core.instance.remoteConfigStorage.writeConfig(
            userID,
            userService.isDefaultUser,
            userConfigService.getConfigWithoutTestingExperiment(),
            userConfigService.getTestExperimentConfig()
        ) else Core.instance.remoteConfigStorage.writeConfig(
            userID,
            userService.isDefaultUser,
            config,
            mapOf()
        )

        remoteConfigListener?.let { listener ->
            val typedChanges = ArrayList<DTDRemoteConfigChangeKey>(changes.size).apply {
                changes.forEach { (key, source) ->
                    add(DTDRemoteConfigChangeKey(key, source))
                }
            }

            val update = DTDRemoteConfigUpdate(typedChanges)

            listener.onChanged(update)
        }
    }

    /**
     * Builds the key-to-source report. Take experiment keys [a, b], diff updated {a, c}, deleted
     * {d} and defaults {b}. When expired, a and b are Remote, c is Remote and d is Defaults. When
     * not expired, a is dropped from the diff and only c=Remote and d=Defaults are reported, since
     * the running experiment still supplies its keys.
     */
    private fun updateKeysWithActiveExperiment(
        experimentKeys: List<String>,
        remoteConfigDiff: RemoteConfigDiff,
        experimentIsExpired: Boolean
    ): LinkedHashMap<String, DTDRemoteConfigSource> {
        val updatedKeys = linkedMapOf<String, DTDRemoteConfigSource>()
        val nonExperimentResult = remoteConfigDiff.copy()
        when {
            experimentIsExpired -> {
                val defaultParametersKeys = remoteConfigService.getActualRemoteDefaultKeys()
                experimentKeys.forEach { key ->
                    updatedKeys[key] = when {
                        key in nonExperimentResult.updatedKeys || key in defaultParametersKeys -> DTDRemoteConfigSource.Remote
                        else -> DTDRemoteConfigSource.Defaults
                    }
                }
            }

            else -> {
                experimentKeys.forEach { key ->
                    nonExperimentResult.updatedKeys.remove(key)
                    nonExperimentResult.deletedKeys.remove(key)
                }
            }
        }
        // Keys already set by the expiry branch keep their source. Because updated keys are added
        // first, a key in both lists stays Remote.
        nonExperimentResult.updatedKeys.forEach { key ->
            if (updatedKeys.containsKey(key)) return@forEach
            updatedKeys[key] = DTDRemoteConfigSource.Remote
        }
        nonExperimentResult.deletedKeys.forEach { key ->
            if (updatedKeys.containsKey(key)) return@forEach
            updatedKeys[key] = DTDRemoteConfigSource.Defaults
        }
        return updatedKeys
    }

    /**
     * Uses the same split as updateConfig but only returns the config, without writing it or
     * notifying anyone. The literal user id is used when there is no active user.
     */
    override fun getConfig(): UserRemoteConfig {
        userConfigService.toRemoteConfigParameters(null)

        val needSplitTestExperiment = isTestingExperiment()

        return when {
            needSplitTestExperiment -> UserRemoteConfig(
                userConfigService.getConfigWithoutTestingExperiment(),
                userConfigService.getTestExperimentConfig(),
                userService.activeUserId ?: "dtd_empty_user",
                userService.isDefaultUser
            )

            else -> UserRemoteConfig(
                userConfigService.getUserConfig(),
                mapOf(),
                userService.activeUserId ?: "dtd_empty_user",
                userService.isDefaultUser
            )
        }
    }

    override fun invalidateActiveConfig() {
        remoteConfigService.invalidateActiveConfig()
    }

    /**
     * Identifier requests are disabled first, and then every handler used by the other entry
     * points is registered.
     */
    override fun prepareCallbacks() {
        userService.disableIdentifierRequests()
        prepareBackendCallBacks()
        offerCallBacks()
        servicesCallBacks()
    }

    /**
     * The flag makes the next config response that has a migrate version be discarded, and the
     * stored active config and updated keys are dropped now.
     */
    override fun resetActiveConfigData() {
        remoteConfigService.setResetConfigState(true)

        remoteConfigService.deleteActiveConfig()
        remoteConfigService.clearUpdatedKeys()
    }

    /**
     * A stored marker takes precedence, so only that experiment is marked processed. Without a
     * marker, the pending suitable list is marked processed instead. In both cases the search
     * restarts from the defaults.
     */
    override fun resetConfig() {
        val experimentMarker = involvedExpService.tryLoadExperimentMarker()
        val suitableExperiments = suitableExpService.getSuitableExperiments()

        experimentMarker?.let {
            suitableExpService.markAsProcessed(listOf(it.experimentId))
            Logger.warning("[A/B-Test Module] Involved experiment [${it.experimentId}] canceled!")
        } ?: run {
            if (suitableExperiments.isNotEmpty()) {
                suitableExpService.markAsProcessed(suitableExperiments)
                Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableExperiments] canceled!")
            }
        }

        involvedExpService.stopActiveExperiment()
        taskService.activationTask.stopTask()

        restartSearchExperiment(true)
    }

    /**
     * The test experiment is cleared and the level is set before configActualization, so the
     * marker lookup and the audience computation see both changes.
     */
    override fun startAbTestLogic(analyticsConfig: DTDAnalyticsConfiguration) {
        tryClearTestExperiment()
        userConfigService.setCurrentUserLevel(analyticsConfig.currentLevel)
        configActualization()
    }

    /**
     * The search provider is reinstalled only when no experiment marker is found and no provider
     * is set.
     */
    override fun startActivity() {
        isApplicationForeground = true
        when {
            involvedExpService.isMarkedExperimentFound() -> {}
            eventController.eventProvider == null -> {
                eventController.eventProvider = { eventObject -> searchSuitableExperiment(eventObject) }
            }
        }
    }

    /**
     * Going to the background abandons a pending offer window: reporting resumes, the suitable
     * experiments are marked processed and the marker is cleared. The provider is dropped so that
     * no search runs in the background.
     */
    override fun stopActivity() {
        isApplicationForeground = false
        when {
            taskService.activationTask.isTimeoutValid -> {
                taskService.activationTask.stopTask()
                startReportSending()
                suitableExpService.markAsProcessed(suitableExpService.getSuitableExperiments())
                involvedExpService.clearExperimentMarker()
            }
        }
        eventController.eventProvider = null
    }
}
