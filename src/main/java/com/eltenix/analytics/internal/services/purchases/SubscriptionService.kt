/*
 * Keeps one SubscriptionInfo row per active project whose alreadySendRestoreEvent flag tells
 * whether the restore-history event was already sent. Every public method except
 * isHistoryNeedReset goes through currentSubInfo, which creates and inserts a default row the
 * first time a project is seen. The mark and reset methods then flip the flag and write the row
 * back by its _id.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class SubscriptionService(
    private val stateManager: IStateManager,
    private val subscriptionRepository: IRepository,
) : ISubscriptionService {

    private fun currentSubInfo(): SubscriptionInfo {
        val activeProject = stateManager.activeProject
        // The first stored row for the active project wins; with none, a default row is inserted
        // and returned.
        return subscriptionRepository.getAll(SubscriptionInfo.columnsTypes).filterIsInstance<SubscriptionInfo>().find {
            it.projectId == activeProject.idKey
        } ?: SubscriptionInfo(projectId = activeProject.idKey)
            .also {
                subscriptionRepository.insert(it)
            }
    }

    override fun isHistoryNeedReset(config: ConfigEntry): Boolean {
        val currentHash = stateManager.activeProject.configuration.sbsConfigVersion
        val newHash = config.sbsConfigVersion
        // Zero means the version is unknown, so reset only when both are set and differ: 5 and 7
        // give true, 0 and 7 give false.
        return if (currentHash != 0L && newHash != 0L){
            //all ok, and we must check
            currentHash != newHash
        } else {
            //Don't reset history if versions are empty
            false
        }
    }

    override fun isNeedRestoreHistory(): Boolean = !currentSubInfo().alreadySendRestoreEvent

    override fun markAsSendRestoredHistory() {
        val sub = currentSubInfo()
        sub.alreadySendRestoreEvent = true
        subscriptionRepository.update(
            listOf(EventParam("_id", SqlValue.Long(sub.idKey))),
            sub
        )
    }

    override fun resetHistoryMark() {
        val sub = currentSubInfo()
        sub.alreadySendRestoreEvent = false
        subscriptionRepository.update(
            listOf(EventParam("_id", SqlValue.Long(sub.idKey))),
            sub
        )
    }
}
