/*
 * Holds calls to the messaging module until a real implementation is set. Each call is queued
 * through QueueManager.runIncoming. When the queued block runs, it forwards to the stored
 * IMessaging, or logs an initialization error if none is set. The null check runs inside the
 * block, so the field is read when the block executes, not when the call is made.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

class MessagingLogicProxy : IMessagingProxy {

    /**
     * Null until initialize is called, and read only inside queued blocks.
     */
    private var messagingLogic: IMessaging? = null

    override fun initialize(messagingLogic: IMessaging) {
        this.messagingLogic = messagingLogic
    }


    // region Validation


    private fun validateInitialization(method: String) = Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")

    // endregion


    // region Messaging module


    override fun pushOpened(timestamp: Long, pushId: Int, button: String) {
        QueueManager.runIncoming {
            // Returning the logger call only ends the block, so a call made before initialization
            // is dropped and not retried.
            if (messagingLogic == null) return@runIncoming validateInitialization("pushOpened")

            messagingLogic!!.pushOpened(timestamp, pushId, button)
        }
    }

    override fun pushReceive(timestamp: Long, pushId: Int) {
        QueueManager.runIncoming {
            if (messagingLogic == null) return@runIncoming validateInitialization("pushReceive")

            messagingLogic!!.pushReceive(timestamp, pushId)
        }
    }

    override fun pushToken(token: String, isAllowed: Boolean) {
        QueueManager.runIncoming {
            if (messagingLogic == null) return@runIncoming validateInitialization("pushToken")

            messagingLogic!!.pushToken(token, isAllowed)
        }
    }


    // endregion


}
