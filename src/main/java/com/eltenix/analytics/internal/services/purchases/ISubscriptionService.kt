/*
 * Declares the per-project mark of a sent history restore and the check of whether a changed
 * subscription config version calls for resetting it.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry

/**
 * The one-time restore of the subscription history, per project.
 */
internal interface ISubscriptionService {
    /**
     * Whether config carries another subscription config version than the applied one.
     */
    fun isHistoryNeedReset(config: ConfigEntry): Boolean

    fun isNeedRestoreHistory(): Boolean

    fun markAsSendRestoredHistory()

    fun resetHistoryMark()
}
