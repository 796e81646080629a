/*
 * Handles active-user operations over the users and tutorial tables. The active user and project
 * are read from the state manager on every call. Every use goes through the activeUser getter,
 * which first gives a default user with no userId the device identifier and saves it. User changes
 * are written back with save. Level changes, user switches and user deletions are reported
 * synchronously to the callbacks registered through the set methods.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.TutorialMark
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.byId
import com.eltenix.analytics.internal.storage.update

/**
 * The users of the project. The default user's userId is the device id. The started progression,
 * the balance marks and whether identifier requests are on live in memory.
 */
internal class UserService(
    private val stateManager: IStateManager,
    private val projectService: IProjectService,
    private val userRepository: IRepository,
    private val tutorialRepository: IRepository
) : IUserService {

    /**
     * Receives the new level, and only when the level actually changed.
     */
    private var onLevelChanged: ((Int) -> Unit)? = null
    /**
     * Receives the users._id values that were just deleted.
     */
    private var onUsersDelete: ((List<Long>) -> Unit)? = null
    /**
     * Receives true when activateUser built a new user and false when it switched to a stored one.
     */
    private var onUserChanged: ((Boolean) -> Unit)? = null
    /**
     * Only disableIdentifierRequests changes this, and only to false.
     */
    private var identifierRequestsEnable = true
    /**
     * Holds one location at a time: a new one replaces it and clearLocation removes it.
     */
    private var activeLocation: Location? = null

    /** users._id to the session id in which its CurrentBalance was sent. */
    private val balanceSent = mutableMapOf<Long, Long?>()

    private val activeUser: User
        get() = stateManager.activeUser.also {
            // The fill-in happens on the first read, so every caller after it sees the default
            // user with a userId.
            if (it.isDefaultUser && it.userId == null) {
                it.userId = projectService.deviceIdentifiers.deviceIdentifier
                save(it)
            }
        }

    override val activeUserId: String? get() = activeUser.userId

    override val isDefaultUser: Boolean get() = activeUser.isDefaultUser

    override var userLevel: Int
        get() = activeUser.level
        set(value) {
            val user = activeUser
            // An equal value returns early, so neither the save nor the callback runs.
            if (user.level == value) return
            user.level = value
            save(user)
            onLevelChanged?.invoke(value)
        }

    /**
     * A one-element list holding the location's name; null when no location is active.
     */
    override val inProgressData: List<String>? get() = activeLocation?.let { listOf(it.name) }

    /**
     * Reads every user row and keeps only those of the active project, compared by its idKey.
     */
    override val allUsers: List<User>
        get() = userRepository.getAll(User.columnsTypes).filterIsInstance<User>()
            .filter { it.projectId == stateManager.activeProject.idKey }

    /**
     * Every user but the active one.
     */
    override val inactiveUsers: List<User>
        get() = activeUser.idKey.let { id -> allUsers.filter { it.idKey != id } }

    override val isIdentifierRequestsEnable: Boolean get() = identifierRequestsEnable

    override val location: Location? get() = activeLocation

    /**
     * The mark counts only for the user's current session: a mark saved in session 5 reads false
     * once the user is in session 6. containsKey is needed because a missing key and a stored null
     * both read as null, which would match a null sessionId.
     */
    override val isBalanceSentForActiveUser: Boolean
        get() = activeUser.let { balanceSent.containsKey(it.idKey) && balanceSent[it.idKey] == it.sessionId }

    override fun removeInactiveUsersData(users: List<User>) {
        val activeId = activeUser.idKey
        // The active user is filtered out, so it is never deleted even when passed in.
        val ids = users.map { it.idKey }.filter { it != activeId }
        // An empty list deletes nothing and fires no callback.
        if (ids.isEmpty()) return
        // Tutorial marks go first, then each user row together with its balance mark.
        tutorialRepository.deleteByUserIds(ids)
        ids.forEach {
            userRepository.delete(byId(it))
            balanceSent.remove(it)
        }
        onUsersDelete?.invoke(ids)
    }

    /**
     * A new user is created with level 1 and no session.
     */
    override fun activateUser(userId: String) {
        val users = allUsers
        // An empty userId selects this project's default user; any other value is matched against
        // the stored users' userId.
        val found = if (userId.isEmpty()) users.find { it.isDefaultUser } else users.find { it.userId == userId }
        // If the match is already active, nothing changes and no callback fires.
        if (found != null && found.idKey == activeUser.idKey) return
        // A new default user takes the device identifier as its userId. This method only builds
        // the User and hands it to setActiveUser; it never inserts it.
        val user = found ?: User(
            projectId = stateManager.activeProject.idKey,
            userId = userId.ifEmpty { projectService.deviceIdentifiers.deviceIdentifier },
            isDefaultUser = userId.isEmpty()
        )
        stateManager.setActiveUser(user)
        onUserChanged?.invoke(found == null)
    }

    override fun replaceUserId(fromUser: User, toUserId: String) {
        // When fromUser is the active row, the change is made on the object the state manager
        // holds, not only on the passed copy.
        val user = if (fromUser.idKey == activeUser.idKey) activeUser else fromUser
        // The old id is kept in previousUserId before it is overwritten.
        user.previousUserId = user.userId
        user.userId = toUserId
        save(user)
    }

    override fun disableIdentifierRequests() {
        identifierRequestsEnable = false
    }

    /**
     * An eltenixId of 0 means no id has been received.
     */
    override fun hasElteNixIds(): Boolean = projectService.deviceIdentifiers.eltenixId != 0L

    /**
     * The stored ids were invalidated (tracking was switched off) since they were received.
     */
    override fun needResetElteNixIds(): Boolean = !projectService.deviceIdentifiers.isValid()

    override fun activateLocation(location: Location) {
        // The previous location is dropped with a warning; nothing else ends it.
        activeLocation?.let { Logger.warning("The progression event [${it.name}] is replaced by [${location.name}]") }
        activeLocation = location
    }

    override fun clearLocation(userChanged: Boolean) {
        // Logs only when the user changed, but the location is removed either way.
        activeLocation?.let { if (userChanged) Logger.info("The progression event [${it.name}] ends: the user changed") }
        activeLocation = null
    }

    override fun changeCurBalanceSentMark(sent: Boolean) {
        val user = activeUser
        // Stores the current sessionId, which isBalanceSentForActiveUser later compares against.
        if (sent) balanceSent[user.idKey] = user.sessionId else balanceSent.remove(user.idKey)
    }

    override fun resourceAggregation(enable: Boolean) {
        val user = activeUser
        user.isResourceAggregationEnable = enable
        save(user)
    }

    /**
     * True when at least one row matches both the active user's idKey and the step.
     */
    override fun isTutorialStepMarked(step: Int): Boolean = tutorialRepository.getAll(
        TutorialMark.columnsTypes,
        listOf(EventParam("userId", SqlValue.Long(activeUser.idKey)), EventParam("step", SqlValue.Int(step)))
    ).isNotEmpty()

    /**
     * Inserts without looking for an existing mark, so marking a step twice stores two rows; the
     * check above needs only one.
     */
    override fun markTutorialStep(step: Int) {
        tutorialRepository.insert(TutorialMark(userId = activeUser.idKey, step = step))
    }

    override fun setLevelIsChanged(callback: (Int) -> Unit) {
        onLevelChanged = callback
    }

    override fun setUsersIdsForDelete(callback: (List<Long>) -> Unit) {
        onUsersDelete = callback
    }

    override fun setUserIsChanged(callback: (Boolean) -> Unit) {
        onUserChanged = callback
    }

    /**
     * Writes the user's row back through the storage update extension.
     */
    private fun save(user: User) = userRepository.update(user)
}
