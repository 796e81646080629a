/*
 * A single-method interface, so a Kotlin lambda can stand in for it.
 */
package com.eltenix.analytics.internal.modues.observers

fun interface IUserCountingListener {
    /**
     * 1 when users are counted, 0 otherwise.
     */
    fun onChanged(value: Int)
}
