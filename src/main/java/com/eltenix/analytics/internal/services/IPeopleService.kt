/*
 * Contract for editing and reading the card's parameters, turning changes into people events, and
 * registering actions for a clear, the first fill after a clear and any change.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

/**
 * The people card of the active user.
 */
internal interface IPeopleService {
    /**
     * Replaces any stored value under key and marks key as changed.
     */
    fun setValue(key: String, value: PeopleParameter)

    /**
     * Adds value to the number stored under key.
     */
    fun increment(key: String, value: PeopleParameter)

    /**
     * Unset keys still count as changed, so the next people event carries them.
     */
    fun unset(keys: List<String>)

    /**
     * Null when the card has no such key.
     */
    fun getValue(key: String): PeopleParameter?

    fun clearCard()

    /**
     * The card's parameters: all of them, or only those changed since the last people event.
     */
    fun getParameters(all: Boolean): Map<String, PeopleParameter>

    /**
     * Queues a people event with the card's parameters (all of them, or the changed ones).
     */
    fun generatePeopleEvent(all: Boolean)

    fun removeInactiveUsers(users: List<User>)

    fun setOnClearedCard(action: () -> Unit)

    fun setOnFilledCustomParams(action: () -> Unit)

    fun setPeopleCardIsChanged(action: () -> Unit)
}
