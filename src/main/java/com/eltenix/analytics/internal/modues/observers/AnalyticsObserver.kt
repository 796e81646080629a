/*
 * Connects callbacks from the internal broadcaster to external listeners and reports when
 * initialization is complete. addLogicReceiver stores the broadcaster and registers the identifier
 * and user-counting callbacks on it. Those callbacks read the listener fields when they fire, so a
 * listener added later is still reached. The initialization callback is posted to the main looper,
 * either when finishInitialization runs or right away if it is set after initialization has
 * already finished.
 */
package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class AnalyticsObserver : IAnalyticsObserver {

    /**
     * Once true it never goes back to false, so a callback set late is still notified.
     */
    private var isInitializationFinished = false
    private var initializationCompleteCallback: (() -> Unit)? = null
    private var identifiersListener: DTDIdentifiersListener? = null
    private var userCountingListener: IUserCountingListener? = null
    private var logicBroadcaster: ILogicBroadcaster? = null

    private fun notifyFinishInitialization() {
        Handler(Looper.getMainLooper()).post {
            initializationCompleteCallback?.invoke()
        }
    }

    private fun prepareCallback() {
        logicBroadcaster?.setOnBackendIdentifiersUpdate(callback = { eltenixId ->
            if (eltenixId != 0L) {
                identifiersListener?.didReceiveEltenixId(eltenixId)
            }
        })
    }

    /**
     * Maps the boolean to a count: counted becomes 1, not counted becomes 0.
     */
    private fun prepareUserCountingCallback() = logicBroadcaster?.setUserCounting { isCounted ->
        userCountingListener?.onChanged(if (isCounted) 1 else 0)
    }


    // region Interface implementation


    override fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?) {
        this.identifiersListener = identifiersListener

        QueueManager.runIncoming {
            // Asks the broadcaster to resend its identifiers on the incoming queue; if no
            // broadcaster has been added yet, nothing happens.
            logicBroadcaster?.forceUpdate()
        }
    }

    override fun addUserCountingListener(userCountingListener: IUserCountingListener) {
        this.userCountingListener = userCountingListener
    }

    override fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster) {
        this.logicBroadcaster = logicBroadcaster

        prepareCallback()
        prepareUserCountingCallback()
    }

    override fun setInitializationCallBack(callback: (() -> Unit)?) {
        initializationCompleteCallback = callback

        // If the callback is set before initialization finishes, it waits for finishInitialization
        // to post it; if set after, it is posted immediately.
        if (isInitializationFinished) notifyFinishInitialization()
    }

    override fun finishInitialization() {
        isInitializationFinished = true

        notifyFinishInitialization()
    }


    // endregion


}
