/*
 * Turns backend answers into state. A config goes to the config callback. Received ids go into the
 * project service's device identifiers, which are marked valid and saved before the identifiers
 * callback hears the new id. Each request carries the active project's application key and a
 * message of the SDK version as JSON plus the project's identifiers. The callbacks are plain
 * fields, so only the last one set is kept. A config that arrives while no callback is set is
 * dropped.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.DoNotRetryBackendUserData
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.update
import org.json.JSONObject

/**
 * Asks the backend, on the calling thread, for the SDK config and the device's backend ids; the
 * ids are stored on the device row.
 */
internal class AnalyticsConfigService(
    private val stateManager: IStateManager,
    private val projectService: IProjectService,
    private val userService: IUserService,
    private val backendRepository: IBackendRepository,
    private val deviceIdentifiersRepository: IRepository
) : IAnalyticsConfigService {

    private var onConfig: ((ConfigEntry) -> Unit)? = null
    private var onIdentifiers: ((Long) -> Unit)? = null

    override fun setOnSdkConfigUpdate(callback: (ConfigEntry) -> Unit) {
        onConfig = callback
    }

    override fun setOnIdentifiersUpdate(callback: ((Long) -> Unit)?) {
        onIdentifiers = callback
    }

    override fun receiveAnalyticsConfig() {
        when (val config = backendRepository.requestConfig(appId(), message())) {
            is ConfigEntry -> onConfig?.invoke(config)
            else -> Logger.warning("The SDK config was not received")
        }
    }

    /**
     * A backend that says not to retry turns identifier requests off until the next start.
     */
    override fun receiveUserBackendIds() {
        when (val data = backendRepository.requestBackendUserData(appId(), message())) {
            is SummaryBackendData -> {
                val received = data.userIdentifications
                // Without this id nothing is stored or reported, whatever else the answer holds.
                val eltenixId = received.eltenixId ?: return Logger.warning("The backend sent no eltenixId")
                val ids = projectService.deviceIdentifiers
                ids.eltenixId = eltenixId
                // Missing optional fields fall back: the cross-platform id to 0, and the timestamp
                // to the time of receipt in milliseconds.
                ids.crossPlatformEltenixId = received.crossPlatformEltenixId ?: 0L
                ids.eltenixIdTimestamp = received.timestamp ?: System.currentTimeMillis()
                ids.valid = true
                save()
                // Called only after the save, so a listener that reads the stored identifiers
                // already sees the new values.
                onIdentifiers?.invoke(eltenixId)
            }

            // This answer stores nothing and leaves the current ids as they are.
            DoNotRetryBackendUserData -> userService.disableIdentifierRequests()
            else -> Logger.warning("The backend ids were not received")
        }
    }

    override fun invalidateUserBackendIds() {
        // The ids stay in place and only the flag changes, so a later receiveUserBackendIds can
        // mark them valid again.
        projectService.deviceIdentifiers.valid = false
        save()
    }

    private fun appId() = stateManager.activeProject.applicationKey

    private fun message() = BackendMessage(
        JSONObject().put("sdkVersion", projectService.SDKVersion).toString(), projectService.getIdentifiers()
    )

    private fun save() = projectService.deviceIdentifiers.let {
        deviceIdentifiersRepository.update(it)
    }
}
