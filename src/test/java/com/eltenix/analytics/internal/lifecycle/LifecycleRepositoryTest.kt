package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifecycleRepositoryTest {

    @Test
    fun onlyTheFirstStartedAndTheLastStoppedActivityCount() {
        val heard = mutableListOf<String>()
        LifecycleRepository(RuntimeEnvironment.getApplication()).addLifeCycleListener(object : ILifecycle {
            override fun onEnterBackground() {
                heard.add("background")
            }

            override fun onEnterForeground() {
                heard.add("foreground")
            }
        })
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause().stop()
        assertEquals(listOf("foreground"), heard)
        second.pause().stop()
        first.restart()
        assertEquals(listOf("foreground", "background", "foreground"), heard)
    }
}
