/*
 * No removal is declared, so a listener stays registered once it has been added.
 */
package com.eltenix.analytics.internal.lifecycle

/**
 * Tells its listeners when the host app goes to the background or comes to the foreground.
 */
interface ILifecycleRepository {
    fun addLifeCycleListener(listener: ILifecycle)
}
