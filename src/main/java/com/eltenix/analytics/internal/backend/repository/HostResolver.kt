package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Tracks the active host across the `primary + fallbacks` list.
 *
 * All mutable state is read and written only on the single-threaded [queue].
 *
 * On a failure the resolver:
 *  - validates that the failing host is still the active one (if another request
 *    already triggered the switch, the result is `AlreadySwitched` with the active host),
 *  - advances the active host index, or
 *  - declares `Exhausted` once the list is consumed.
 */
internal class HostResolver(
    private val primaryHost: String,
    private val fallbackHosts: List<String>
) : IHostResolver {

    private val queue = Executors.newSingleThreadExecutor()
    private var activeIndex: Int = 0
    private var exhaustionLogged: Boolean = false

    /**
     * Rebuilt on each read with the primary at index 0, so primary plus two fallbacks gives
     * indices 0 to 2.
     */
    private val allHosts: List<String>
        get() = listOf(primaryHost) + fallbackHosts

    /**
     * Blocks the caller until every task queued earlier has run, so the host read reflects any
     * pending reset.
     */
    override fun currentHost(): String {
        return queue.submit(Callable {
            allHosts[activeIndex]
        }).get()
    }

    override fun switchToNextHost(failedHost: String): HostSwitchResult {
        return queue.submit(Callable {
            // Several requests failing on the same host advance the index only once; later callers
            // get the host already chosen.
            if (allHosts[activeIndex] != failedHost) {
                return@Callable HostSwitchResult.AlreadySwitched(allHosts[activeIndex])
            }
            val nextIndex = activeIndex + 1
            // The index stays on the last host, so each later failure there also returns
            // Exhausted.
            if (nextIndex >= allHosts.size) {
                return@Callable HostSwitchResult.Exhausted
            }
            return@Callable try {
                activeIndex = nextIndex
                HostSwitchResult.Switched(failedHost, allHosts[activeIndex])
            } catch (e: Exception) {
                Logger.error("[Backend Module]", e)
                HostSwitchResult.Exhausted
            }
        }).get()
    }

    /**
     * Returns true only on the first call after a reset or clear, so exhaustion is reported once.
     */
    override fun markExhaustionIfNeeded(): Boolean {
        return queue.submit(Callable {
            if (exhaustionLogged) {
                false
            } else {
                exhaustionLogged = true
                true
            }
        }).get()
    }

    override fun clearExhaustion() {
        // Not awaited, but later tasks on the single-threaded queue still see the cleared flag.
        queue.execute { exhaustionLogged = false }
    }

    override val hasFallbacks: Boolean
        get() = fallbackHosts.isNotEmpty()

    override fun reset() {
        queue.execute {
            activeIndex = 0
            exhaustionLogged = false
        }
    }
}
