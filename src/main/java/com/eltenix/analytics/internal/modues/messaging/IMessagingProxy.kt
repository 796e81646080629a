/*
 * The host-facing messaging calls, backed by the logic given to initialize.
 */
package com.eltenix.analytics.internal.modues.messaging

interface IMessagingProxy : IMessaging {
    fun initialize(messagingLogic: IMessaging)
}
