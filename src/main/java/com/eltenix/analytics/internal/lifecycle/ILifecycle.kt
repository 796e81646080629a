/*
 * LifecycleRepository calls these once per transition, based on its count of started activities.
 */
package com.eltenix.analytics.internal.lifecycle

/**
 * Hears the host app going to the background and coming to the foreground.
 */
interface ILifecycle {
    fun onEnterBackground()

    fun onEnterForeground()
}
