/*
 * Answers project and device questions by reading the active project through the state manager and
 * device facts through the platform repositories. Flag setters write through to the project and
 * save it, and applyConfig replaces the config and remembers whether user counting was just turned
 * off. Device constants, resolution and owner are computed lazily once, while the advertising id
 * is fetched on every read. The device row is loaded or created once and cached, and
 * getIdentifiers joins it with a user to build request ids.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.platform.repository.RepositoryDI
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules
import org.json.JSONObject
import java.util.UUID

/**
 * The project row's flags and config, and the device facts. The device row is created once per
 * project: its id is the advertising id when one is given with tracking allowed, else its own uuid.
 */
internal class ProjectService(
    private val stateManager: IStateManager,
    private val repositoryDI: RepositoryDI,
    private val deviceIdentifiersRepository: IRepository
) : IProjectService {

    private var needRemoveUsersData = false
    /**
     * Filled by the deviceIdentifiers getter; once set, the repository is not queried again.
     */
    private var identifiers: DeviceIdentifiers? = null

    override var trackingAvailable: Boolean
        get() = stateManager.activeProject.trackingAvailable
        set(value) {
            // Saved at once, so the flag is stored and not just held in memory.
            stateManager.activeProject.trackingAvailable = value
            stateManager.saveProject()
        }

    override var isRefererSent: Boolean
        get() = stateManager.activeProject.isReferralSent
        set(value) {
            stateManager.activeProject.isReferralSent = value
            stateManager.saveProject()
        }

    override val isUserCounting: Boolean get() = stateManager.activeProject.configuration.userCounting

    override val numberOfCurrencies: Int = NUMBER_OF_CURRENCIES

    /**
     * Read on first access and reused for the life of this instance.
     */
    override val deviceConstants: DeviceConstants by lazy {
        with(repositoryDI.deviceRepository) {
            DeviceConstants(
                getDeviceVersionKey(), getOsKey(), getManufacturer(), getModel(), getTimezoneOffset(), isRooted,
                getUserAgent(), getDeviceType(), getAndroidId(), getODIN(), getLanguage()
            )
        }
    }

    override val deviceResolution: DeviceResolution by lazy {
        with(repositoryDI.deviceRepository) { DeviceResolution(getScreenDPI(), getScreenResolution(), getScreenInches()) }
    }

    /**
     * Huawei's id on a Huawei-store install, Google's otherwise.
     */
    override val advertisingId: AdvertisingIdResult
        get() = if (deviseOwner == DTDPlatformOwner.Huawei) {
            // Queried on every read of advertisingId; a null tokenId gives NotAvailable with the
            // exception's message, if any.
            repositoryDI.huaweiApiRepository.getTokenData().let {
                if (it.tokenId != null) AdvertisingIdResult.AdvertisingId(it.tokenId, it.isLimitAdTrackingEnabled)
                else AdvertisingIdResult.NotAvailable(it.exception?.message)
            }
        } else when (val id = repositoryDI.googleApiRepository.getAdvertisingId()) {
            is GoogleAdvertisingIdResult.AdvertisingId -> AdvertisingIdResult.AdvertisingId(id.token, id.isLimitAdTrackingEnabled)
            is GoogleAdvertisingIdResult.ExceptionData -> AdvertisingIdResult.NotAvailable(id.message)
        }

    override val deviceIdentifiers: DeviceIdentifiers
        /**
         * Synchronized so concurrent first reads cannot both create and insert a device row.
         */
        @Synchronized get() = identifiers ?: run {
            // Looked up by the active project's row id, so each project has its own device row.
            val projectId = stateManager.activeProject.idKey
            deviceIdentifiersRepository.getAll(
                DeviceIdentifiers.columnsTypes, listOf(EventParam("projectId", SqlValue.Long(projectId)))
            ).filterIsInstance<DeviceIdentifiers>().firstOrNull() ?: run {
                // The uuid is stored alongside even when the advertising id becomes the
                // identifier.
                val uuid = repositoryDI.deviceRepository.getEltenixUDID()
                // A blank token counts as missing; the advertising id is only fetched on this
                // creation path.
                val adId = (advertisingId as? AdvertisingIdResult.AdvertisingId)
                    ?.takeIf { !it.isLimitAdTrackingEnabled }?.token?.takeIf { it.isNotBlank() }
                DeviceIdentifiers(projectId = projectId, deviceIdentifier = adId ?: uuid, uuid = uuid)
                    .also { deviceIdentifiersRepository.insert(it) }
            }
        }.also { identifiers = it }

    /**
     * Other when the install source cannot be read.
     */
    override val deviseOwner: DTDPlatformOwner by lazy {
        // Compared with the store package names in the companion; any other installer gives Other.
        when (runCatching { repositoryDI.applicationRepository.getInstallSourceLocation() }.getOrNull()) {
            GOOGLE_STORE -> DTDPlatformOwner.Google
            HUAWEI_STORE -> DTDPlatformOwner.Huawei
            else -> DTDPlatformOwner.Other
        }
    }

    /**
     * A name-based UUID of the active user's id, the same on every call for the same user.
     */
    override val obfuscatedAccountId: String
        get() = UUID.nameUUIDFromBytes(getIdentifiers().run { userId ?: deviceId }.toByteArray()).toString()

    override val SDKVersion: String get() = SdkConstraints.sdkVersion

    /**
     * Opens an install-referrer connection, passes a non-empty referrer to the callback, then
     * closes the connection from inside the setup callback.
     */
    override fun getReferrerData(callback: (String) -> Unit) {
        val playService = repositoryDI.playServiceRepository
        playService.startInstallReferrerConnection(object : IInstallReferrerStartConnectionListener {
            override fun referrerSetupFinished(state: InstallReferrerState) {
                // A referrer sent meanwhile (the host's own) is not followed by the install referrer.
                if (state is InstallReferrerState.InstallReferrerData && state.installReferrer.isNotEmpty() && !isRefererSent) {
                    callback(state.installReferrer)
                }
                // Closed after every setup result, whether or not a referrer was delivered; the
                // stop listeners do nothing.
                playService.stopInstallReferrerConnection(object : IInstallReferrerStopConnectionListener {
                    override fun referrerConnectionClosed() {}
                    override fun referrerServiceNoDefinition() {}
                    override fun referrerObjectNotExist() {}
                })
            }

            // A disconnect does nothing here, and the connection is not closed from this path.
            override fun referrerServiceDisconnected() {}
        })
    }

    /**
     * A switch from user counting to device counting asks to drop the other users' data.
     */
    override fun applyConfig(entry: ConfigEntry) {
        val project = stateManager.activeProject
        // Computed before the config is replaced, since it compares old and new: true then false
        // gives true, and any other pair, false then false included, resets it to false.
        needRemoveUsersData = project.configuration.userCounting && !entry.userCounting
        project.configuration = entry
        stateManager.saveProject()
    }

    /**
     * Reads the saved config, so it must follow applyConfig for the validators to see a new entry.
     */
    override fun updateValidator() {
        val config = stateManager.activeProject.configuration
        Validator.updateExclusions(config.exclusions)
        ValidatorRules.paramsCount = config.eventParamsCount
    }

    override fun checkIfNeedRemoveUsersData(): Boolean = needRemoveUsersData

    override fun paramsCount(): Int = stateManager.activeProject.configuration.eventParamsCount

    /**
     * Keeps the purchases of this app: those whose packageName is the app's, or that name none.
     */
    override fun gerActualPurchaseList(list: List<JSONObject>): List<JSONObject> {
        val packageName = repositoryDI.applicationRepository.getPackageName()
        // optString returns the app's own name when the key is missing, so those purchases are
        // kept; one that names another package is dropped.
        return list.filter { it.optString("packageName", packageName) == packageName }
    }

    /**
     * Reads deviceIdentifiers, so the first call may create and store the device row.
     */
    override fun getIdentifiers(user: User?): Identifiers {
        val ids = deviceIdentifiers
        val owner = user ?: stateManager.activeUser
        // isValid gates all three eltenix ids together; the cross-platform id and the timestamp
        // are also dropped when 0.
        val valid = ids.isValid()
        // A user with its own id reports it; a default user without one reports the device id as
        // userId; any other user with a null userId sends none.
        return Identifiers(
            deviceId = ids.deviceIdentifier,
            previousDeviceId = ids.previousDeviceIdentifier,
            userId = owner.userId ?: ids.deviceIdentifier.takeIf { owner.isDefaultUser },
            previousUserId = owner.previousUserId,
            eltenixId = ids.eltenixId.takeIf { valid },
            crossPlatformEltenixId = ids.crossPlatformEltenixId.takeIf { valid && it != 0L },
            eltenixIdTimestamp = ids.eltenixIdTimestamp.takeIf { valid && it != 0L }
        )
    }

    private companion object {
        const val NUMBER_OF_CURRENCIES = 100
        const val GOOGLE_STORE = "com.android.vending"
        const val HUAWEI_STORE = "com.huawei.appmarket"
    }
}
