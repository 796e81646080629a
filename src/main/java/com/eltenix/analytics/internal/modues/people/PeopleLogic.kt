/*
 * Adapts the people logic onto the people service, which it takes once from the services factory
 * at construction. Each call goes straight through on the caller's thread, and clearUser maps to
 * the service's clearCard.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.services.IPeopleService

/**
 * Hands every call to the people service, which keeps the card of the active user.
 */
internal class PeopleLogic(servicesFactory: IServicesFactory) : IPeopleLogic {
    private val peopleService: IPeopleService = servicesFactory.peopleService

    override fun setValue(key: String, value: PeopleParameter) {
        peopleService.setValue(key, value)
    }

    override fun increment(key: String, value: PeopleParameter) {
        peopleService.increment(key, value)
    }

    override fun unset(props: List<String>) {
        peopleService.unset(props)
    }

    /**
     * The handler runs before getValue returns, on the calling thread, with whatever the service
     * answers, null included.
     */
    override fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit) {
        completionHandler(peopleService.getValue(key))
    }

    override fun clearUser() {
        peopleService.clearCard()
    }
}
