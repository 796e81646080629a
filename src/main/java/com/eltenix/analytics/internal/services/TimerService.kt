/*
 * Drives four repeating timers (alive, currency accrual, request, activity), each firing whatever
 * action is stored in its slot. An action can be set or replaced at any time, because a tick reads
 * the slot when it fires. Intervals come from the active project's configuration when a timer is
 * scheduled. To pick up new intervals, resetTimers must reschedule the timers. The public methods
 * share the instance lock, while ticks run on the scheduler thread outside it.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The timers tick on one scheduler thread; each action posts its own work to a queue. The activity
 * timer ticks at the alive interval. Starting running timers again changes nothing.
 */
internal class TimerService(private val stateManager: IStateManager) : ITimerService {

    /**
     * A daemon thread never keeps the JVM alive. With one thread, a slow action delays the other
     * timers' ticks.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "EltenixTimers").apply { isDaemon = true } }
    /**
     * Indexed by the companion constants ALIVE..ACTIVITY, hence size 4.
     */
    private val actions = arrayOfNulls<() -> Unit>(4)
    /**
     * Null when a timer is cancelled or was never scheduled.
     */
    private val timers = arrayOfNulls<ScheduledFuture<*>>(4)
    private var running = false

    override fun setOnAliveTimerTick(action: () -> Unit) {
        actions[ALIVE] = action
    }

    override fun setOnCurrencyAccrualTimerTick(action: () -> Unit) {
        actions[ACCRUAL] = action
    }

    override fun setOnRequestTimerTick(action: () -> Unit) {
        actions[REQUEST] = action
    }

    override fun setOnActivityTimerTick(action: () -> Unit) {
        actions[ACTIVITY] = action
    }

    @Synchronized
    override fun startTimers() {
        if (running) return
        running = true
        // Every slot is scheduled, including slots with no action yet; their ticks simply do
        // nothing.
        for (timer in timers.indices) schedule(timer)
    }

    @Synchronized
    override fun stopTimers() {
        running = false
        // cancel(false) lets a tick that is already running finish.
        for (timer in timers.indices) cancel(timer)
    }

    @Synchronized
    override fun resetTimers() {
        // Does nothing while stopped, so a reset can never start timers that were stopped.
        if (!running) return
        stopTimers()
        startTimers()
    }

    @Synchronized
    override fun resetRequestTimer() = restart(REQUEST)

    @Synchronized
    override fun resetAliveTimer() = restart(ALIVE)

    /**
     * The restarted timer's next tick comes a full interval from now. For example, with a 30000 ms
     * interval, a reset 20 s after the last tick moves the next tick from 30 s to 50 s.
     */
    private fun restart(timer: Int) {
        if (!running) return
        cancel(timer)
        schedule(timer)
    }

    private fun cancel(timer: Int) {
        timers[timer]?.cancel(false)
        timers[timer] = null
    }

    private fun schedule(timer: Int) {
        val config = stateManager.activeProject.configuration
        // The else branch covers both ALIVE and ACTIVITY. Any interval below 100 ms is raised to
        // it, so a zero or negative setting never reaches scheduleWithFixedDelay, which rejects a
        // non-positive delay.
        val interval = when (timer) {
            REQUEST -> config.requestInterval
            ACCRUAL -> config.currencyAccrualInterval
            else -> config.aliveInterval
        }.coerceAtLeast(MIN_INTERVAL)
        // With a fixed delay, each gap is measured from the end of the previous run, so a long
        // action never causes ticks to pile up. The first tick comes after one full interval.
        timers[timer] = scheduler.scheduleWithFixedDelay({
            // The catch keeps the timer alive, because a scheduled task that throws is never run
            // again by the executor.
            try {
                actions[timer]?.invoke()
            } catch (t: Throwable) {
                Logger.error("A timer action failed", t)
            }
        }, interval, interval, TimeUnit.MILLISECONDS)
    }

    private companion object {
        const val ALIVE = 0
        const val ACCRUAL = 1
        const val REQUEST = 2
        const val ACTIVITY = 3
        /**
         * Milliseconds, like every interval passed to schedule.
         */
        const val MIN_INTERVAL = 100L
    }
}
