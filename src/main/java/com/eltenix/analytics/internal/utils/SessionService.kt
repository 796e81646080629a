/*
 * Stays idle until the task is removed, then ends the activity through the Core singleton and
 * stops itself.
 */
package com.eltenix.analytics.internal.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.eltenix.analytics.internal.core.Core

/**
 * Declared in the manifest with stopWithTask="false", so it hears the app's task being removed.
 * It then ends the activity, which records the session's UserEngagement.
 */
class SessionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The system does not restart the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        Core.instance.analyticsProxy.stopActivity()
        stopSelf()
    }
}
