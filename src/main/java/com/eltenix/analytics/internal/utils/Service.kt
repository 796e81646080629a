/*
 * Wraps Context.startService and stopService for SessionService, each through tryTo, so neither
 * failure reaches the caller.
 */
package com.eltenix.analytics.internal.utils

import android.content.Context
import android.content.Intent
import com.eltenix.analytics.internal.logger.Logger

/**
 * Starts and stops SessionService. Android may refuse to start a service while the app is in the
 * background; that is logged and the session goes on without it.
 */
internal class Service(private val context: Context) : IService {

    override fun startSessionService() = tryTo("start") { context.startService(Intent(context, SessionService::class.java)) }

    override fun stopSessionService() = tryTo("stop") { context.stopService(Intent(context, SessionService::class.java)) }

    /**
     * Only IllegalStateException and SecurityException are caught; any other exception still
     * propagates.
     */
    private inline fun tryTo(action: String, block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalStateException) {
            Logger.warning("Could not $action the session service", e)
        } catch (e: SecurityException) {
            Logger.warning("Could not $action the session service", e)
        }
    }
}
