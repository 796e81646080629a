/*
 * Lets callers start and stop the session service without depending on the Android class.
 */
package com.eltenix.analytics.internal.utils

/**
 * The Android service that outlives the app's task, so a session ended by removing the task is
 * still recorded.
 */
internal interface IService {
    fun startSessionService()

    fun stopSessionService()
}
