/*
 * Puts the activation timer behind ITaskService; ActivationTask runs a block once after a timeout
 * unless it is stopped or launched again first.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.analytics.internal.queue.QueueManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class TaskService : ITaskService {
    override val activationTask: IActivationTask = ActivationTask()
}

/**
 * The window lasts SdkConstraints.abGroupWaiting seconds (read at each launch). At the timeout the
 * block is posted to the incoming queue; the window closes when it runs there, so an offer queued
 * before it still counts and a stopTask that comes first keeps it from running. A new launch
 * replaces an open window.
 */
internal class ActivationTask : IActivationTask {
    /**
     * Runs on a daemon thread, so a pending timeout does not keep the process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "EltenixAnalytics-activation").apply { isDaemon = true } }
    /**
     * Holds the id of the open launch, or 0 when none is open; ids start at 1, so 0 never names a
     * launch.
     */
    private var window = 0L
    private var launches = 0L
    private var pending: ScheduledFuture<*>? = null

    override val isTimeoutValid: Boolean get() = synchronized(this) { window != 0L }

    override fun launchTask(block: () -> Unit) = synchronized(this) {
        stopTask()
        val id = ++launches
        window = id
        // Example: a setting of 2 gives a delay of 2000 ms.
        val delay = (SdkConstraints.abGroupWaiting * 1000).toLong()
        pending = timer.schedule({ QueueManager.runIncoming { if (close(id)) block() } }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * Called on the incoming queue; true only while this launch's window is still open, and it
     * closes the window so the block runs at most once.
     */
    private fun close(id: Long): Boolean = synchronized(this) {
        (window == id).also { if (it) stopTask() }
    }

    override fun stopTask() = synchronized(this) {
        window = 0L
        // cancel(false) lets a timeout that is already running post its block, and close then
        // rejects it because window is 0.
        pending?.cancel(false)
        pending = null
    }
}
