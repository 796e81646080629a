/*
 * Checks and normalizes people-profile changes before passing them to IPeopleLogic. Each method
 * queues its work through QueueManager.runIncoming and first checks that initialization has
 * happened. It then maps any key that matches a reserved key, ignoring case, to that key's
 * canonical value, runs PeopleValidatorRules, and drops keys excluded for module "pl". A call that
 * fails any step is dropped without notice, except getValue, which answers null through its
 * completionHandler.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

class PeopleLogicProxy : IPeopleLogicProxy {

    /**
     * Null until initialize is called; every queued block checks it before doing anything else.
     */
    private var peopleLogic: IPeopleLogic? = null

    override fun initialize(peopleLogic: IPeopleLogic) {
        this.peopleLogic = peopleLogic
    }


    // region Validation


    private fun validateInitialization(method: String): Boolean {
        if (peopleLogic == null) {
            Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")
            return false
        }

        return true
    }

    /**
     * Returns null when a reserved key has a value of the wrong type or the resulting key is
     * excluded; otherwise it returns whatever validateSet gives, which may also be null. For
     * example, "TESTER" becomes "tester" before validation.
     */
    private fun validateChanges(key: String, value: PeopleParameter, methodName: String): PeopleValidatorRules.ValidPeopleParameter? {
        var resultKey = key
        val reservedKey = PeopleReservedKeys.find(key)
        if (reservedKey != null) {
            resultKey = reservedKey.value

            if (!PeopleValidatorRules.validateReservedValueType(reservedKey, value)) return null
        }

        val resultParam = PeopleValidatorRules.validateSet(methodName, resultKey, value)

        // Exclusion is checked on the normalized key, so excluding "tester" also covers "Tester".
        if (Validator.isExcluded(forModule = "pl", forKey = resultKey)) return null

        return resultParam
    }


    // endregion


    // region People module internal API


    override fun setValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming

            val resultParam = validateChanges(key, value, methodName) ?: return@runIncoming

            peopleLogic?.setValue(resultParam.key, resultParam.peopleParameter)
        }
    }

    override fun setReservedValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming

            // Unlike setValue, the key is not mapped to a reserved key or type-checked against
            // one. It goes straight to validateSet, and exclusion is checked on the validated key.
            val resultParam = PeopleValidatorRules.validateSet(methodName, key, value) ?: return@runIncoming

            if (Validator.isExcluded(forModule = "pl", forKey = resultParam.key)) return@runIncoming

            peopleLogic?.setValue(resultParam.key, resultParam.peopleParameter)
        }
    }

    override fun increment(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming

            val resultParam = validateChanges(key, value, methodName) ?: return@runIncoming

            peopleLogic?.increment(resultParam.key, resultParam.peopleParameter)
        }
    }

    override fun unset(methodName: String, properties: List<String>) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming

            // Reserved names become their canonical values and other names pass through unchanged,
            // so ["Cheater", "level"] becomes ["cheater", "level"].
            val props = mutableListOf<String>()
            for (property in properties) {
                val reservedKey = PeopleReservedKeys.find(property)
                if (reservedKey != null) {
                    props.add(reservedKey.value)
                } else {
                    props.add(property)
                }

            }

            val finalProps = mutableListOf<String>()
            for (valid in PeopleValidatorRules.validateUnset(methodName, props)) {
                if (!Validator.isExcluded(forModule = "pl", forKey = valid)) finalProps.add(valid)
            }

            // If every key was rejected or excluded, no unset is sent.
            if (finalProps.isEmpty()) return@runIncoming

            peopleLogic?.unset(props = finalProps)
        }
    }

    override fun getValue(methodName: String, key: String, completionHandler: (value: PeopleParameter?) -> Unit) {
        QueueManager.runIncoming {
            // Failure paths still call completionHandler with null, so a caller waiting on the
            // handler still gets an answer.
            if (!validateInitialization(methodName)) return@runIncoming completionHandler(null)

            val resultKey = PeopleValidatorRules.validateKey(methodName, key) ?: return@runIncoming completionHandler(null)

            // Here the reserved-key mapping runs after validateKey, while setValue and increment
            // map the key before validating it.
            var keyForSearch = resultKey
            val reservedKey = PeopleReservedKeys.find(resultKey)
            if (reservedKey != null) {
                keyForSearch = reservedKey.value
            }

            peopleLogic?.getValue(key = keyForSearch, completionHandler)
        }
    }

    override fun clearUser(methodName: String) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming

            peopleLogic?.clearUser()
        }
    }


    // endregion


}
