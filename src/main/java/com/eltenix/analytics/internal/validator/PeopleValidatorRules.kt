/*
 * Validates the keys and values of the people card calls and returns what may be stored, or null
 * or false after an error log. Key checks go through Validator.notNullOrEmpty.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys

/**
 * The argument rules of the people card methods. Keys must not be blank; a Double must be finite,
 * since JSON cannot hold NaN or infinity. Each rejection is logged.
 */
internal object PeopleValidatorRules {

    /**
     * What validateSet returns: the checked key together with its value.
     */
    class ValidPeopleParameter(val key: String, val peopleParameter: PeopleParameter)

    /**
     * The reserved keys (cheater, tester) take a Boolean only.
     */
    fun validateReservedValueType(reservedKey: PeopleReservedKeys, value: PeopleParameter): Boolean {
        if (value !is PeopleParameterBoolean) {
            Logger.error("The reserved key [${reservedKey.value}] takes a Boolean value only!")
            return false
        }
        return true
    }

    fun validateSet(methodName: String, key: String, value: PeopleParameter): ValidPeopleParameter? {
        // A blank key stops here, before the value is looked at.
        val validKey = validateKey(methodName, key) ?: return null
        // Only Double values are checked; NaN or an infinite value rejects the call, so nothing is
        // stored for that key.
        if (value is PeopleParameterDouble && !value.value.isFinite()) {
            Logger.error("In the $methodName method an error has occurred: the value [${value.value}] of [$key] is not a finite number!")
            return null
        }
        return ValidPeopleParameter(validKey, value)
    }

    /**
     * Blank keys are dropped; the others are kept in order.
     */
    fun validateUnset(methodName: String, props: List<String>): List<String> =
        props.filter { validateKey(methodName, it) != null }

    /**
     * Returns the key unchanged when it has a non-space character, and null otherwise, so "  " is
     * rejected.
     */
    fun validateKey(methodName: String, key: String): String? =
        key.takeIf { Validator.notNullOrEmpty(methodName, "The key", it) }
}
