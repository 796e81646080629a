/*
 * Routes each event through an optional provider before buffering it, and lets the provider hold
 * one event back. While the provider runs, onEvent publishes a run-once store in currentStore.
 * freezeEvent, called from the provider on the same thread through the reentrant lock, captures
 * that store for clearFreezedEvent.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

internal class EventController : IEventController {
    @Volatile
    override var experimentMarker: ExperimentMarker? = null

    @Volatile
    override var eventProvider: ((EventObject) -> Unit)? = null

    @Volatile
    override var isReportSendingEnable: Boolean = true
        private set

    private var freezedEvent: EventObject? = null
    private var freezedStore: (() -> Unit)? = null
    /**
     * Set only while onEvent calls the provider. A freeze from another thread waits for the lock
     * and then finds it null.
     */
    private var currentStore: (() -> Unit)? = null

    /**
     * The store runs once: if the provider freezes the event and clears it again at once, it is not
     * buffered twice.
     */
    @Synchronized
    override fun onEvent(event: EventObject, store: () -> Unit) {
        var stored = false
        val storeOnce = { if (!stored) { stored = true; store() } }
        currentStore = storeOnce
        try {
            eventProvider?.invoke(event)
        } finally {
            currentStore = null
        }
        // The comparison is by identity, so only this very object counts as frozen. If the
        // provider throws, this step is skipped.
        if (freezedEvent !== event) storeOnce()
    }

    /**
     * Only the event being handed to the provider can be frozen; a later freeze replaces an earlier
     * one, which is buffered first so it is not lost.
     */
    @Synchronized
    override fun freezeEvent(event: EventObject) {
        clearFreezedEvent()
        freezedEvent = event
        freezedStore = currentStore
    }

    @Synchronized
    override fun clearFreezedEvent() {
        val store = freezedStore
        freezedEvent = null
        freezedStore = null
        store?.invoke()
    }

    override fun startReportSending() {
        isReportSendingEnable = true
    }

    override fun stopReportSending() {
        isReportSendingEnable = false
    }
}
