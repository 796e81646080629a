/*
 * Declares how stored experiments are matched to the active user. Audience data comes in through
 * updateActiveAudienceState, and each event then goes to searchSuitableExperiments, which returns
 * the ids whose conditions are all met. Those ids are held with setSuitableExperiments while an
 * offer is pending, and markAsProcessed takes them out of later searches. Refused experiments are
 * left out of every search. The processed set and the audience state last for one user and are
 * cleared by clearTemporaryProcessedExperiments and resetAudienceState.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.people.People

/**
 * Matches the stored experiments' conditions against the events and the audience data of the
 * active user.
 */
internal interface ISuitableExperimentsService {
    /**
     * The ids of the experiments all of whose conditions are met once this event is taken into
     * account, leaving out refused and processed ones; a null event checks the audience only.
     */
    fun searchSuitableExperiments(event: EventObject?): List<Long>

    /**
     * Whether any experiment is stored.
     */
    fun hasLocalExperiments(): Boolean

    /**
     * The experiments an offer was requested for; empty when no request is pending.
     */
    fun getSuitableExperiments(): List<Long>

    /**
     * Null clears the list.
     */
    fun setSuitableExperiments(experiments: List<Long>?)

    /**
     * Keeps these experiments out of the search until the user changes.
     */
    fun markAsProcessed(experimentIds: List<Long>)

    /**
     * Empties the set filled by markAsProcessed, so those experiments can be found by the search
     * again.
     */
    fun clearTemporaryProcessedExperiments()

    /**
     * Clears the met marks of the audience conditions.
     */
    fun removeAudienceCheckMarks()

    /**
     * Forgets the audience data of the previous user.
     */
    fun resetAudienceState()

    /**
     * The level of the stored audience data; null when none is stored.
     */
    fun getAudienceStateLevel(): Int?

    /**
     * Takes the device, people and backend data the audience conditions are checked against; a
     * null backendUserData keeps the backend data already held.
     */
    fun updateActiveAudienceState(
        localData: AudienceLocalData,
        people: People,
        backendUserData: UserData?
    )
}
