/*
 * Contract for registering tick actions on four timers and for starting, stopping and restarting
 * them together, or the request and alive timers alone.
 */
package com.eltenix.analytics.internal.services

/**
 * The alive, request, currency accrual and activity timers, with intervals from the SDK config.
 */
internal interface ITimerService {
    fun setOnAliveTimerTick(action: () -> Unit)

    fun setOnCurrencyAccrualTimerTick(action: () -> Unit)

    fun setOnRequestTimerTick(action: () -> Unit)

    fun setOnActivityTimerTick(action: () -> Unit)

    fun startTimers()

    fun stopTimers()

    /**
     * Restarts the running timers with the intervals of the current config.
     */
    fun resetTimers()

    fun resetRequestTimer()

    fun resetAliveTimer()
}
