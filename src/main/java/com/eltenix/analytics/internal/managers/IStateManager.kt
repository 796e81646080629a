package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project

internal interface IStateManager {
    /**
     * The projects row of the application key the SDK was initialized with.
     */
    val activeProject: Project
}
