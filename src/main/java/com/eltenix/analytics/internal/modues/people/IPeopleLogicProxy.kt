/*
 * Mirrors the people logic for the host, adding a methodName to every call and a separate
 * setReservedValue next to setValue. initialize hands over the logic that does the actual work.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

/**
 * What the host calls. methodName names the public method in the log.
 */
interface IPeopleLogicProxy {
    fun initialize(peopleLogic: IPeopleLogic)

    fun setValue(methodName: String, key: String, value: PeopleParameter)

    fun setReservedValue(methodName: String, key: String, value: PeopleParameter)

    fun increment(methodName: String, key: String, value: PeopleParameter)

    fun unset(methodName: String, properties: List<String>)

    fun getValue(methodName: String, key: String, completionHandler: (value: PeopleParameter?) -> Unit)

    fun clearUser(methodName: String)
}
