/*
 * Runs SDK work on three single-thread executors, which are created when the object is first used.
 * Blocks on one queue never overlap, so state touched from only one queue needs no locks. Blocks
 * on different queues may run at the same time, and there is no order between them.
 */
package com.eltenix.analytics.internal.queue

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Three serial queues. Each runs its blocks one at a time, in the order they were posted, on a
 * thread of its own, so a block may post to its own queue without waiting for itself. What a
 * block throws is logged, and the queue goes on with the next block.
 */
object QueueManager {
    private val incoming = newQueue("incoming")
    private val antiCheat = newQueue("anticheat")
    private val remoteConfigStorage = newQueue("remoteconfig")

    /**
     * Daemon threads, so a queue never keeps the process alive.
     */
    private fun newQueue(name: String): ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "EltenixAnalytics-$name").apply { isDaemon = true }
        }

    private fun ExecutorService.post(block: () -> Unit) {
        execute {
            // Catching Throwable, Errors included, logs each failure here and keeps it from ending
            // the worker thread.
            try {
                block()
            } catch (e: Throwable) {
                Logger.error("[Queue] A queued task failed", e)
            }
        }
    }

    fun runIncoming(block: () -> Unit) = incoming.post(block)

    fun runAntiCheatQueue(block: () -> Unit) = antiCheat.post(block)

    fun remoteConfigStorageQueue(block: () -> Unit) = remoteConfigStorage.post(block)
}
