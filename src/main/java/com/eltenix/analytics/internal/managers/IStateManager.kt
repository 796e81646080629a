/*
 * Declares access to the active project and user rows that StateManager keeps in memory. Reading
 * activeUser may write to storage, since a missing user is created and made active.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User

internal interface IStateManager {
    /**
     * The projects row of the application key the SDK was initialized with.
     */
    val activeProject: Project

    /**
     * The users row whose _id is activeProject.activeUserId; a default user is created on first use.
     */
    val activeUser: User

    /**
     * Stores the user's _id as the project's activeUserId.
     */
    fun setActiveUser(user: User)

    /**
     * Writes activeProject back to its row.
     */
    fun saveProject()
}
