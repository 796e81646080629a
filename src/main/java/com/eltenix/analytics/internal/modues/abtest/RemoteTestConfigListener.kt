/*
 * A single callback that carries no data, so the listener must look up any state it needs.
 */
package com.eltenix.analytics.internal.modues.abtest

/**
 * Hears that a backend config update removed the experiment the user had joined. The deletion of
 * its test config files has been queued by then.
 */
interface RemoteTestConfigListener {
    fun onDeleteExperimentConfig()
}
