/*
 * Checks the arguments of each public analytics and purchase call in turn and stops at the first
 * failure, so only the first problem of a call is logged. What passes is packed into a small data
 * class or returned as it came. Names are checked through Validator.notNullOrEmpty and amounts
 * through isNotNegative. Maps go through withoutBlankKeys and amounts, which filter entries rather
 * than reject the call. paramsCount is the only mutable state, and it is read on every
 * validateCustomEvent.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * The argument rules of the public analytics and purchase methods. Each validate function returns
 * the data to use, or null after logging why the call is rejected. Names must not be blank, and
 * amounts that count something must not be negative. Map entries that break a rule are dropped
 * with a warning, and the rest is kept.
 */
internal object ValidatorRules {

    /**
     * placement and unit are passed through unchecked and may be null.
     */
    class AdImpressionData(val network: String, val revenue: Double, val placement: String?, val unit: String?)

    class CurrencyAccrualData(val currencyName: String, val source: String)

    class CustomEventData(val name: String, val params: Map<String, Any>)

    /**
     * parameters is the same object the caller passed, with spent and earned replaced.
     */
    class FinishProgressionEventData(val eventName: String, val parameters: DTDFinishProgressionEventParameters)

    class ReplaceUserIdData(val fromUserId: String, val toUserId: String)

    /**
     * Validator.isExcluded keys this on name, the social network.
     */
    class SocialNetworkPostData(val name: String, val reason: String)

    /**
     * boundedResources holds the resources after amounts has filtered them.
     */
    class VirtualCurrencyPaymentData(val purchaseId: String, val purchaseType: String, val boundedResources: Map<String, Int>)

    class PaymentData(val orderId: String, val price: Double, val productId: String, val currencyCode: String)

    /**
     * The most parameters a custom event keeps. The project service sets it from the SDK config.
     */
    @Volatile
    var paramsCount: Int = ConfigEntry.defaultConfiguration().eventParamsCount

    fun validateAdImpression(network: String, revenue: Double, placement: String?, unit: String?): AdImpressionData? {
        val method = "adImpression"
        if (!Validator.notNullOrEmpty(method, "network", network)) return null
        // Zero revenue passes; NaN, infinities and negatives fail.
        if (!isNotNegative(method, "revenue", revenue)) return null
        return AdImpressionData(network, revenue, placement, unit)
    }

    fun validateCurrencyAccrual(currencyName: String, currencyAmount: Int, source: String): CurrencyAccrualData? {
        val method = "currencyAccrual"
        if (!Validator.notNullOrEmpty(method, "currencyName", currencyName)) return null
        if (!Validator.notNullOrEmpty(method, "source", source)) return null
        // The Int converts to Double exactly, so the shared check applies: 0 passes and -1 fails.
        if (!isNotNegative(method, "currencyAmount", currencyAmount.toDouble())) return null
        return CurrencyAccrualData(currencyName, source)
    }

    /**
     * Null when no balance is left.
     */
    fun validateCurrentBalance(balances: Map<String, Long>): Map<String, Long>? {
        val method = "currentBalance"
        // Example: {"gold": 5, " ": 1} gives {"gold": 5}, and {" ": 1} gives null.
        val result = withoutBlankKeys(method, balances)
        if (result.isEmpty()) {
            Logger.error("In the $method method an error has occurred: the balance is empty!")
            return null
        }
        return result
    }

    /**
     * Keeps the first paramsCount parameters. Doubles that JSON cannot hold (NaN, infinite) are
     * dropped.
     */
    fun validateCustomEvent(eventName: String, parameters: Map<String, Any>): CustomEventData? {
        val method = "customEvent"
        if (!Validator.notNullOrEmpty(method, "eventName", eventName)) return null
        // Blank keys are dropped first, then non-finite Double and Float values. Int, Long, String
        // and any other values always pass.
        val params = withoutBlankKeys(method, parameters).filter { (key, value) ->
            val finite = when (value) {
                is Double -> value.isFinite()
                is Float -> value.isFinite()
                else -> true
            }
            if (!finite) Logger.warning("In the $method method the parameter [$key] is dropped: its value [$value] is not a finite number")
            finite
        }
        // A negative paramsCount counts as 0, which keeps no parameter.
        val limit = paramsCount.coerceAtLeast(0)
        // params.size counts only what survived the filters above, so dropped blank or non-finite
        // entries do not use up the limit.
        if (params.size > limit) {
            val dropped = params.keys.drop(limit)
            Logger.warning("In the $method method only $limit parameters are kept, [${dropped.joinToString(",")}] are dropped")
            // take keeps the first entries in the map's iteration order. With paramsCount 2,
            // parameters a, b and c in that order keep a and b and log c.
            return CustomEventData(eventName, params.entries.take(limit).associate { it.key to it.value })
        }
        return CustomEventData(eventName, params)
    }

    /**
     * Blank currency names and negative amounts are dropped from spent and earned. The given
     * parameters are changed, so the caller passes a clone.
     */
    fun validateFinishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ): FinishProgressionEventData? {
        val method = "finishProgressionEvent"
        if (!Validator.notNullOrEmpty(method, "eventName", eventName)) return null
        // A null map stays null. Only a given map is filtered, and it may come back empty.
        parameters.spent = parameters.spent?.let { amounts(method, it) }
        parameters.earned = parameters.earned?.let { amounts(method, it) }
        return FinishProgressionEventData(eventName, parameters)
    }

    fun validateStartProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    ): DTDStartProgressionEventParameters? {
        // Only the name is checked; parameters are returned as they came.
        if (!Validator.notNullOrEmpty("startProgressionEvent", "eventName", eventName)) return null
        return parameters
    }

    /**
     * The level must lie between 1 and Int.MAX_VALUE - 1, as in setCurrentLevel.
     */
    fun validateLevelUp(level: Int, balances: Map<String, Long>): Map<String, Long>? {
        val method = "levelUp"
        // 0 and Int.MAX_VALUE fail; 1 passes.
        if (!Validator.inInterval(method, "The level argument value", level, 1, Int.MAX_VALUE - 1)) return null
        // Unlike validateCurrentBalance, an empty balance is returned as an empty map rather than
        // null.
        return withoutBlankKeys(method, balances)
    }

    /**
     * Blank values are dropped. Null when none is left.
     */
    fun validateReferrer(utmData: Map<DTDReferralProperty, String>): Map<DTDReferralProperty, String>? {
        val method = "referrer"
        val result = utmData.filter { (key, value) ->
            value.isNotBlank().also {
                if (!it) Logger.warning("In the $method method the value of [$key] is dropped: it is blank")
            }
        }
        if (result.isEmpty()) {
            Logger.error("In the $method method an error has occurred: there is no referrer data!")
            return null
        }
        return result
    }

    /**
     * fromUserId may be "", the default user; toUserId must not be blank.
     */
    fun validateReplaceUserId(method: String, fromUserId: String, toUserId: String): ReplaceUserIdData? {
        // The checks run in order, so a fromUserId of spaces is reported even when toUserId is
        // also bad.
        if (!isUserId(method, "fromUserId", fromUserId)) return null
        if (!Validator.notNullOrEmpty(method, "toUserId", toUserId)) return null
        return ReplaceUserIdData(fromUserId, toUserId)
    }

    /**
     * "" is accepted: it means the default user. A userId of spaces only is rejected.
     */
    fun validateUserId(method: String, userId: String): String? {
        if (!isUserId(method, "userId", userId)) return null
        return userId
    }

    fun validateSocialNetworkConnect(socialNetwork: String): String? {
        if (!Validator.notNullOrEmpty("socialNetworkConnect", "socialNetwork", socialNetwork)) return null
        return socialNetwork
    }

    fun validateSocialNetworkPost(socialNetwork: String, reason: String): SocialNetworkPostData? {
        val method = "socialNetworkPost"
        if (!Validator.notNullOrEmpty(method, "socialNetwork", socialNetwork)) return null
        if (!Validator.notNullOrEmpty(method, "reason", reason)) return null
        return SocialNetworkPostData(socialNetwork, reason)
    }

    /**
     * Steps count from 1; -1 marks the start of the tutorial, -2 its finish and 0 a skipped
     * tutorial. Lower values are rejected.
     */
    fun validateTutorial(step: Int): Int? {
        // -2 passes and -3 fails; there is no upper bound beyond Int.MAX_VALUE.
        if (!Validator.inInterval("tutorial", "The step argument value", step, -2, Int.MAX_VALUE)) return null
        return step
    }

    /**
     * Blank currency names and negative amounts are dropped from resources. Null when no resource
     * is left.
     */
    fun validateVirtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ): VirtualCurrencyPaymentData? {
        val method = "virtualCurrencyPayment"
        if (!Validator.notNullOrEmpty(method, "purchaseId", purchaseId)) return null
        if (!Validator.notNullOrEmpty(method, "purchaseType", purchaseType)) return null
        // A purchaseAmount of 0 passes.
        if (!isNotNegative(method, "purchaseAmount", purchaseAmount.toDouble())) return null
        // Example: {"gold": 10, "gems": -1} gives {"gold": 10}, while {"gems": -1} alone leaves
        // nothing and returns null.
        val bounded = amounts(method, resources)
        // Empty means either resources was empty or every entry was dropped.
        if (bounded.isEmpty()) {
            Logger.error("In the $method method an error has occurred: there are no resources!")
            return null
        }
        return VirtualCurrencyPaymentData(purchaseId, purchaseType, bounded)
    }

    /**
     * eventName names the public method in the log.
     */
    fun validatePayment(
        eventName: String,
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ): PaymentData? {
        if (!Validator.notNullOrEmpty(eventName, "orderId", orderId)) return null
        // Price is checked between orderId and productId, so with both a negative price and a
        // blank productId only the price is logged.
        if (!isNotNegative(eventName, "price", price)) return null
        if (!Validator.notNullOrEmpty(eventName, "productId", productId)) return null
        if (!Validator.notNullOrEmpty(eventName, "currencyCode", currencyCode)) return null
        return PaymentData(orderId, price, productId, currencyCode)
    }

    /**
     * Each purchase must be a JSON object; others are dropped. An empty list stays valid. Null when
     * the list had purchases and none of them could be read.
     */
    fun validateSubscriptionHistory(purchaseList: List<String>): List<JSONObject>? {
        val method = "subscriptionHistory"
        // JSONObject throws JSONException for text that is not an object, such as "[1]" or "abc",
        // and that purchase is skipped.
        val result = purchaseList.mapNotNull {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                Logger.warning("In the $method method the purchase [$it] is dropped: it is not a JSON object")
                null
            }
        }
        // Example: [] gives [], ["abc"] gives null, and ["abc", "{}"] gives one object.
        if (purchaseList.isNotEmpty() && result.isEmpty()) {
            Logger.error("In the $method method an error has occurred: no purchase could be read!")
            return null
        }
        return result
    }

    /**
     * Logs a warning and returns; nothing is validated here.
     */
    fun notifyThatMethodExecutionWasCanceled(method: String) {
        Logger.warning("The $method method execution was canceled!")
    }

    private fun isUserId(method: String, argName: String, value: String): Boolean {
        // "" passes as the default user, " " fails, and "a b" passes because it is not all spaces.
        if (value.isNotEmpty() && value.isBlank()) {
            Logger.error("In the $method method an error has occurred: $argName [$value] holds spaces only!")
            return false
        }
        return true
    }

    private fun isNotNegative(method: String, argName: String, value: Double): Boolean {
        // isFinite is checked first because NaN < 0 is false. -0.0 < 0 is also false, so -0.0
        // passes.
        if (!value.isFinite() || value < 0) {
            Logger.error("In the $method method an error has occurred: $argName [$value] is negative or not a finite number!")
            return false
        }
        return true
    }

    /**
     * Map.filter keeps the input's order, which the take in validateCustomEvent relies on.
     */
    private fun <T> withoutBlankKeys(method: String, map: Map<String, T>): Map<String, T> =
        map.filter { (key, _) ->
            key.isNotBlank().also {
                if (!it) Logger.warning("In the $method method an entry with an empty name is dropped")
            }
        }

    private fun <T : Number> amounts(method: String, map: Map<String, T>): Map<String, T> =
        withoutBlankKeys(method, map).filter { (name, amount) ->
            (amount.toLong() >= 0).also {
                if (!it) Logger.warning("In the $method method the currency [$name] is dropped: its amount [$amount] is negative")
            }
        }
}
