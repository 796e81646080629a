/*
 * Push events: a token with its permission state, and a push received or opened, identified by its
 * id.
 */
package com.eltenix.analytics.internal.modues.messaging

interface IMessaging {
    fun pushOpened(timestamp: Long, pushId: Int, button: String)

    fun pushReceive(timestamp: Long, pushId: Int)

    fun pushToken(token: String, isAllowed: Boolean)
}
