/*
 * Contract for the project's users and the active user's state (level, started progression event,
 * balance mark, tutorial steps and identifier requests), plus callbacks for level changes, user
 * changes and data removal.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location

/**
 * The users of the project and the state of the active one.
 */
internal interface IUserService {
    /**
     * Null when there is no active user.
     */
    val activeUserId: String?
    val isDefaultUser: Boolean
    var userLevel: Int

    /**
     * The names of the started progression events.
     */
    val inProgressData: List<String>?
    val allUsers: List<User>

    /**
     * The users whose data may be dropped.
     */
    val inactiveUsers: List<User>
    /**
     * Turned off through disableIdentifierRequests.
     */
    val isIdentifierRequestsEnable: Boolean

    /**
     * The started progression event of the active user.
     */
    val location: Location?

    /**
     * Whether the active user has sent its CurrentBalance in this session.
     */
    val isBalanceSentForActiveUser: Boolean

    /**
     * Takes the users to drop, such as those inactiveUsers returns.
     */
    fun removeInactiveUsersData(users: List<User>)

    /**
     * Makes the user of userId active, creating it if needed. "" is the default user.
     */
    fun activateUser(userId: String)

    /**
     * fromUser is an existing user and toUserId the id string it takes on.
     */
    fun replaceUserId(fromUser: User, toUserId: String)

    fun disableIdentifierRequests()

    fun hasElteNixIds(): Boolean

    fun needResetElteNixIds(): Boolean

    /**
     * Sets the started progression event that location returns.
     */
    fun activateLocation(location: Location)

    /**
     * Ends the started progression event. userChanged is true when it ends because another user
     * became active.
     */
    fun clearLocation(userChanged: Boolean)

    /**
     * Sets the mark that isBalanceSentForActiveUser reports.
     */
    fun changeCurBalanceSentMark(sent: Boolean)

    fun resourceAggregation(enable: Boolean)

    /**
     * Steps are identified by number; a step counts as marked once markTutorialStep has recorded
     * it.
     */
    fun isTutorialStepMarked(step: Int): Boolean

    fun markTutorialStep(step: Int)

    /**
     * The callback hears the new level of the active user.
     */
    fun setLevelIsChanged(callback: (Int) -> Unit)

    /**
     * The callback hears the row ids of the users whose data is dropped.
     */
    fun setUsersIdsForDelete(callback: (List<Long>) -> Unit)

    /**
     * The callback hears a change of the active user; true when the user was just created.
     */
    fun setUserIsChanged(callback: (Boolean) -> Unit)
}
