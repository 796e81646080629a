/*
 * Edits and reads the active user's people card. Set, increment and unset change keys, getValue
 * answers through a handler, and clearUser empties the whole card.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

/**
 * The people card of the active user. Keys and values arrive validated.
 */
interface IPeopleLogic {
    fun setValue(key: String, value: PeopleParameter)

    fun increment(key: String, value: PeopleParameter)

    fun unset(props: List<String>)

    /**
     * The handler gets null when the card has no such key.
     */
    fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit)

    fun clearUser()
}
