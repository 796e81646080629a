/*
 * Three outcomes of stopping: closed, no service definition, or the object does not exist.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * Hears the result of ending the install referrer connection.
 */
internal interface IInstallReferrerStopConnectionListener {
    fun referrerConnectionClosed()

    fun referrerServiceNoDefinition()

    fun referrerObjectNotExist()
}
