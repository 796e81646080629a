package com.eltenix.analytics.internal.services

/**
 * The session of the active user.
 */
internal interface IActivityService {
    /**
     * The start time of the session in ms. Null before the first session.
     */
    val sessionId: Long?

    /**
     * Whether the app is in the foreground with a session running.
     */
    val isActive: Boolean

    /**
     * Whether a session exists that is active or still within the session timeout.
     */
    val isValidSession: Boolean

    /**
     * True when a new session started; false when the previous one resumed.
     */
    fun startActivity(): Boolean

    /**
     * The foreground length in seconds, or null when no activity was running.
     */
    fun stopActivity(): Long?

    fun updateLastBackgroundTime()
}
