/*
 * Caches the active project and user behind one lock, loading them from their repositories or
 * creating them on first read. The members call each other (activeUser reads activeProject, and
 * setActiveUser saves the project), which works because the lock is reentrant.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.byId
import com.eltenix.analytics.internal.storage.update

/**
 * Keeps the active project and user in memory, loading (or creating) them on first use.
 */
internal class StateManager(
    private val appKey: String,
    private val projectRepository: IRepository,
    private val userRepository: IRepository
) : IStateManager {
    private val lock = Any()
    private var project: Project? = null
    private var user: User? = null

    override val activeProject: Project
        get() = synchronized(lock) {
            // Example: on the first read with no row for appKey, a Project is built with that key,
            // inserted and cached. Later reads return the cached object without asking storage
            // again.
            project ?: (projectRepository.getAll(
                Project.columnsTypes, listOf(EventParam("applicationKey", SqlValue.String(appKey)))
            ).filterIsInstance<Project>().firstOrNull()
                ?: Project(applicationKey = appKey).also { projectRepository.insert(it) }).also { project = it }
        }

    override val activeUser: User
        get() = synchronized(lock) {
            val project = activeProject
            // The cached user is reused only while its idKey equals activeUserId. Otherwise the
            // user is reloaded by that id, and when no such row exists a default user is created
            // and made active.
            user?.takeIf { it.idKey == project.activeUserId }
                ?: (userRepository.getAll(User.columnsTypes, byId(project.activeUserId))
                    .filterIsInstance<User>().firstOrNull()
                    ?: User(projectId = project.idKey, isDefaultUser = true).also { setActiveUser(it) })
                    .also { user = it }
        }

    /**
     * A user not stored yet is inserted first.
     */
    override fun setActiveUser(user: User) = synchronized(lock) {
        if (user.idKey < 0) userRepository.insert(user)
        this.user = user
        activeProject.activeUserId = user.idKey
        saveProject()
    }

    override fun saveProject() = synchronized(lock) {
        val project = activeProject
        projectRepository.update(project)
    }
}
