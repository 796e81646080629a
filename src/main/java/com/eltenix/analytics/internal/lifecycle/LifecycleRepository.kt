/*
 * Turns Android activity callbacks into two app-level events. A counter of started activities
 * decides when the app crosses into the foreground or the background, and each listener is told
 * once per crossing. Listeners are added under a lock and read as a copy.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the host's started activities: the first one started brings the app to the foreground,
 * the last one stopped sends it to the background. Callbacks arrive on the main thread.
 */
internal class LifecycleRepository(application: Application) : ILifecycleRepository {

    private val listeners = mutableListOf<ILifecycle>()
    private var startedActivities = 0

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (++startedActivities == 1) listeners().forEach { it.onEnterForeground() }
            }

            override fun onActivityStopped(activity: Activity) {
                // The guard keeps the count from going negative when a stop arrives for an
                // activity started before this object registered. Example: A starts (1,
                // foreground), B starts (2), A stops (1), B stops (0, background).
                if (startedActivities > 0 && --startedActivities == 0) listeners().forEach { it.onEnterBackground() }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    @Synchronized
    override fun addLifeCycleListener(listener: ILifecycle) {
        listeners.add(listener)
    }

    /**
     * Returns a copy taken under the lock, so listeners can be added while others are being
     * called.
     */
    @Synchronized
    private fun listeners() = listeners.toList()
}
