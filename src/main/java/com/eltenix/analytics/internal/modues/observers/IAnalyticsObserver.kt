/*
 * Collects the host's identifiers and user counting listeners, along with the logic broadcasters
 * whose updates feed them. The initialization callback and finishInitialization belong to the
 * setup step.
 */
package com.eltenix.analytics.internal.modues.observers

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

/**
 * Passes what the analytics logic reports on to the host's listeners and callbacks.
 */
interface IAnalyticsObserver {
    fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?)

    fun addUserCountingListener(userCountingListener: IUserCountingListener)

    fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster)

    fun setInitializationCallBack(callback: (() -> Unit)?)

    fun finishInitialization()
}
