/*
 * Acts as a gatekeeper between public SDK calls and an IAnalytics implementation that is supplied
 * later through initialize. Most calls are wrapped in a block on QueueManager.runIncoming. Each
 * block reads the shared analyticsLogic field, logs an error if it is still null, passes the
 * arguments through a ValidatorRules check and a Validator.isExcluded check, and only then
 * forwards the validated values. Lifecycle events from the registered listener go through the same
 * queue, so they are ordered with the calls. A few getters and the URL accessors run directly on
 * the caller's thread and read or write state without queuing.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

/**
 * Holds no event data of its own; every tracked value either reaches analyticsLogic or is dropped.
 */
internal class AnalyticsProxy : IAnalyticsProxy {
    /**
     * Stays null until initialize runs. Queued blocks read it when the queue executes them, not
     * when they are enqueued.
     */
    private var analyticsLogic: IAnalytics? = null

    /**
     * Registered with the lifecycle repository in initialize. Background and foreground
     * transitions are enqueued rather than run directly, so they take their place in line behind
     * calls already waiting.
     */
    private val lifecycleListener: ILifecycle = object : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming { analyticsLogic?.stopActivity() }
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming { analyticsLogic?.startActivity() }
        }
    }

    override fun adImpression(network: String, revenue: Double, placement: String?, unit: String?) {
        QueueManager.runIncoming {
            // Every tracking method in this class follows the same pattern. If the field is
            // uninitialized, the block logs and returns. A null result from the validator drops
            // the call. An excluded event code also drops it. Only after all three checks does the
            // call reach the logic.
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("adImpression")
            val data = ValidatorRules.validateAdImpression(network, revenue, placement, unit)
                ?: return@runIncoming
            if (Validator.isExcluded("adrv", null)) return@runIncoming
            logic.adImpression(data.network, data.revenue, data.placement, data.unit)
        }
    }

    override fun currencyAccrual(currencyName: String, currencyAmount: Int, source: String, accrualType: DTDAccrualType) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("currencyAccrual")
            val data = ValidatorRules.validateCurrencyAccrual(currencyName, currencyAmount, source)
                ?: return@runIncoming
            if (Validator.isExcluded("ca", source)) return@runIncoming
            // The name and source come from the validated result, while the amount and accrual
            // type are forwarded exactly as the caller passed them.
            logic.currencyAccrual(data.currencyName, currencyAmount, data.source, accrualType)
        }
    }

    override fun currentBalance(balances: Map<String, Long>) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("currentBalance")
            val data = ValidatorRules.validateCurrentBalance(balances)
            // The exclusion check runs after validation but before the null check of data, so
            // validation takes place even for excluded calls.
            if (Validator.isExcluded("cb", null)) return@runIncoming
            if (data != null) {
                logic.currentBalance(data)
            }
        }
    }

    override fun customEvent(eventName: String, parameters: Map<String, Any>) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("customEvent")
            val data = ValidatorRules.validateCustomEvent(eventName, parameters)
                ?: return@runIncoming
            if (Validator.isExcluded("ce", eventName)) return@runIncoming
            logic.customEvent(data.name, data.params)
        }
    }

    override fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        QueueManager.runIncoming {
            val logic = analyticsLogic
                ?: return@runIncoming validateInitialization("finishProgressionEvent")
            // Validation receives parameters.clone() rather than the caller's instance. The
            // exclusion check is keyed by the raw eventName.
            val data = ValidatorRules.validateFinishProgressionEvent(eventName, parameters.clone()) ?: return@runIncoming
            if (Validator.isExcluded("pe", eventName)) return@runIncoming
            logic.finishProgressionEvent(data.eventName, data.parameters)
        }
    }

    /**
     * Runs synchronously without the queue and yields null before initialization.
     */
    override fun getActiveUserId(): String? = analyticsLogic?.getActiveUserId()

    /**
     * Without logic, it falls back to a counting flag of 1.
     */
    override fun getCountingFlag(): Int = analyticsLogic?.getCountingFlag() ?: 1

    /**
     * When uninitialized, the completion handler is still called, with 0, before the error is
     * logged. Callers therefore always get exactly one answer from this path.
     */
    override fun getCurrentLevel(completionHandler: (Int) -> Unit) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: run {
                completionHandler(0)
                return@runIncoming validateInitialization("getCurrentLevel")
            }
            logic.getCurrentLevel(completionHandler)
        }
    }

    /**
     * Before initialization, it reports eventParamsCount from ConfigEntry.defaultConfiguration()
     * rather than a configured value.
     */
    override fun getCustomEventParamsCount(): Int = analyticsLogic?.getCustomEventParamsCount() ?: ConfigEntry.defaultConfiguration().eventParamsCount

    /**
     * Reads API.TEST_CUSTOM_URL directly on the caller's thread, so it sees the latest
     * setCustomUrl value without waiting for the queue.
     */
    override fun getCustomUrl(value: (String) -> Unit) {
        value(API.TEST_CUSTOM_URL)
    }

    override fun getDeviceId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: run {
                // An empty string is the placeholder answer whenever the logic is missing; the
                // same holds for the account id, SDK version and user id getters.
                completionHandler("")
                return@runIncoming validateInitialization("getDeviceId")
            }
            logic.getDeviceId(completionHandler)
        }
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: run {
                completionHandler("")
                return@runIncoming validateInitialization("getObfuscatedAccountId")
            }
            logic.getObfuscatedAccountId(completionHandler)
        }
    }

    override fun getProxyUrl(value: (String) -> Unit) {
        value(API.TEST_PROXY_URL)
    }

    override fun getSDKVersion(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: run {
                completionHandler("")
                return@runIncoming validateInitialization("getSDKVersion")
            }
            logic.getSDKVersion(completionHandler)
        }
    }

    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: run {
                // Unlike the other getters, the uninitialized fallback here is true rather than an
                // empty or zero value.
                completionHandler(true)
                return@runIncoming validateInitialization("getTrackingAvailability")
            }
            logic.getTrackingAvailability(completionHandler)
        }
    }

    override fun getUserId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: run {
                completionHandler("")
                return@runIncoming validateInitialization("getUserId")
            }
            logic.getUserId(completionHandler)
        }
    }

    /**
     * Returns an empty map when there is no logic, so callers never receive null.
     */
    override fun getUsersData(): Map<String, Int> = analyticsLogic?.getUsersData() ?: emptyMap()

    /**
     * The logic must be assigned before the listener is registered, so that any lifecycle block
     * enqueued from then on can find it.
     */
    override fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository) {
        this.analyticsLogic = analyticsLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun levelUp(level: Int, balances: Map<String, Long>) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("levelUp")
            // The call to balances.toMap() snapshots the caller's map, so changes made after this
            // call returns do not affect the queued validation.
            val data = ValidatorRules.validateLevelUp(level, balances.toMap())
            if (Validator.isExcluded("lu", null)) return@runIncoming
            if (data != null) {
                logic.levelUp(level, data)
            }
        }
    }

    override fun referrer(utmData: Map<DTDReferralProperty, String>) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("referrer")
            val data = ValidatorRules.validateReferrer(utmData) ?: return@runIncoming
            if (Validator.isExcluded("rf", null)) return@runIncoming
            logic.referrer(data)
        }
    }

    override fun replaceUserId(fromUserId: String, toUserId: String) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("replaceUserId")
            // No exclusion check is applied to identity changes. A failed validation is reported
            // through notifyThatMethodExecutionWasCanceled instead of being dropped with a bare
            // return.
            val data = ValidatorRules.validateReplaceUserId("replaceUserId", fromUserId, toUserId)
            if (data != null) {
                logic.replaceUserId(data.fromUserId, data.toUserId)
            } else {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
            }
        }
    }

    override fun sendBufferedEvents() {
        QueueManager.runIncoming {
            // If analyticsLogic is null, the safe call evaluates to null and the elvis branch logs
            // the error. Otherwise the logic's result short-circuits the logging.
            analyticsLogic?.sendBufferedEvents() ?: validateInitialization("sendBufferedEvents")
        }
    }

    override fun setCurrentLevel(currentLevel: Int) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("setCurrentLevel")
            // The level must lie between the bounds 1 and Int.MAX_VALUE - 1. For example, 5
            // passes, while 0 or -3 fall below the lower bound and lead to the cancellation
            // notice.
            if (Validator.inInterval("SetCurrentLevel", "The level argument value", currentLevel, 1, Int.MAX_VALUE - 1)) {
                logic.setCurrentLevel(currentLevel)
            } else {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
            }
        }
    }

    /**
     * Writes the shared API field immediately, outside the queue, so the change can take effect
     * before earlier queued calls run.
     */
    override fun setCustomUrl(value: String) {
        API.TEST_CUSTOM_URL = value
    }

    override fun setProxyUrl(value: String) {
        API.TEST_PROXY_URL = value
    }

    override fun setTrackingAvailability(value: Boolean) {
        QueueManager.runIncoming {
            analyticsLogic?.setTrackingAvailability(value) ?: validateInitialization("setTrackingAvailability")
        }
    }

    override fun setUserId(newUserId: String) {
        QueueManager.runIncoming {
            // The method name passed here is capitalized, and the same string is used for the
            // validator and the cancellation notice.
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("SetUserId")
            val data = ValidatorRules.validateUserId("SetUserId", newUserId)
            if (data != null) {
                logic.setUserId(data)
            } else {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
            }
        }
    }

    override fun socialNetworkConnect(socialNetwork: String) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("socialNetworkConnect")
            val data = ValidatorRules.validateSocialNetworkConnect(socialNetwork) ?: return@runIncoming
            // Exclusion is keyed by the validated network name rather than the raw argument.
            if (Validator.isExcluded("sc", data)) return@runIncoming
            logic.socialNetworkConnect(data)
        }
    }

    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("socialNetworkPost")
            val data = ValidatorRules.validateSocialNetworkPost(socialNetwork, reason) ?: return@runIncoming
            if (Validator.isExcluded("sp", data)) return@runIncoming
            logic.socialNetworkPost(data.name, data.reason)
        }
    }

    override fun startActivity() {
        // Unlike the tracking methods, a missing logic is silently ignored here, with no error
        // logged.
        QueueManager.runIncoming { analyticsLogic?.startActivity() }
    }

    override fun startProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters,
    ) {
        QueueManager.runIncoming {
            val logic = analyticsLogic
                ?: return@runIncoming validateInitialization("startProgressionEvent")
            val data = ValidatorRules.validateStartProgressionEvent(eventName, parameters.clone()) ?: return@runIncoming
            if (Validator.isExcluded("pe", eventName)) return@runIncoming
            // Forwards the caller's eventName together with the validated parameters, not a
            // validated name.
            logic.startProgressionEvent(eventName, data)
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming { analyticsLogic?.stopActivity() }
    }

    override fun tutorial(step: Int) {
        QueueManager.runIncoming {
            val logic = analyticsLogic ?: return@runIncoming validateInitialization("tutorial")
            // Both the exclusion check and the forwarded call use the step returned by the
            // validator. A null result skips the let block entirely.
            ValidatorRules.validateTutorial(step)?.let {
                if (Validator.isExcluded("tr", it)) return@runIncoming
                logic.tutorial(it)
            }
        }
    }

    /**
     * Only logs. Its Unit result serves as the value of return@runIncoming in the elvis branches,
     * which is how those branches can both log and leave the block.
     */
    private fun validateInitialization(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")
    }

    override fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>,
    ) {
        QueueManager.runIncoming {
            val logic = analyticsLogic
                ?: return@runIncoming validateInitialization("virtualCurrencyPayment")
            // The resources map is snapshotted with toMap() before validation. The exclusion check
            // uses the raw purchaseId, and the amount is forwarded unvalidated next to the
            // validated boundedResources.
            val data = ValidatorRules.validateVirtualCurrencyPayment(purchaseId, purchaseType, purchaseAmount, resources.toMap())
                ?: return@runIncoming
            if (Validator.isExcluded("vp", purchaseId)) return@runIncoming
            logic.virtualCurrencyPayment(data.purchaseId, data.purchaseType, purchaseAmount, data.boundedResources)
        }
    }
}
