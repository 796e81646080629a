/*
 * Tracks the active user's sessions from foreground and background calls. startActivity resumes
 * the stored session when the user went to the background less than the project's session timeout
 * ago. Otherwise it starts a new session whose id is the current millisecond time. stopActivity
 * writes the session and background time back and returns the foreground seconds. Every change is
 * saved to the user row at once.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.update

/**
 * Sessions of the active user. The running session stays current when the active user changes
 * without a session switch; each user keeps its own session and background time in its row.
 */
internal class ActivityService(
    private val stateManager: IStateManager,
    private val userRepository: IRepository
) : IActivityService {

    /**
     * Kept when the active user changes, so stopActivity writes this session onto whichever user
     * is active at that moment.
     */
    private var currentSessionId: Long? = null
    private var foregroundStart = 0L

    /**
     * Null while tracking is off: there is no session then, so the tracking calls do nothing.
     */
    override val sessionId: Long?
        get() = if (!stateManager.activeProject.trackingAvailable) null else currentSessionId ?: stateManager.activeUser.sessionId

    override var isActive: Boolean = false
        private set

    override val isValidSession: Boolean
        get() = sessionId != null && (isActive || withinTimeout(stateManager.activeUser.lastBackgroundTime))

    /**
     * Resumes the user's session when its last background time is within the session timeout.
     */
    override fun startActivity(): Boolean {
        val user = stateManager.activeUser
        val now = System.currentTimeMillis()
        // e.g. background at 100_000, now 250_000, timeout 300_000: 150_000 < 300_000, so the
        // session resumes and the method returns false. A background time of 0 never resumes.
        val resume = user.sessionId != null && withinTimeout(user.lastBackgroundTime, now)
        if (!resume) user.sessionId = now
        user.lastForegroundTime = now
        save(user)
        currentSessionId = user.sessionId
        foregroundStart = now
        isActive = true
        return !resume
    }

    override fun stopActivity(): Long? {
        // A stop without a matching start returns null and saves nothing.
        if (!isActive) return null
        isActive = false
        val now = System.currentTimeMillis()
        val user = stateManager.activeUser
        user.sessionId = currentSessionId
        user.lastBackgroundTime = now
        save(user)
        // Whole seconds, rounded down, e.g. 45_900 ms in the foreground gives 45.
        return (now - foregroundStart) / 1000
    }

    override fun updateLastBackgroundTime() {
        if (!isActive) return
        val user = stateManager.activeUser
        user.lastBackgroundTime = System.currentTimeMillis()
        save(user)
    }

    private fun withinTimeout(backgroundTime: Long, now: Long = System.currentTimeMillis()) =
        backgroundTime > 0 && now - backgroundTime < stateManager.activeProject.configuration.sessionTimeout

    private fun save(user: User) =
        userRepository.update(user)
}
