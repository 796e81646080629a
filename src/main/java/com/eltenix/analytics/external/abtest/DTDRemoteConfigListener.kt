/*
 * The callback a host implements to receive the changed remote config keys together with their
 * sources.
 */
package com.eltenix.analytics.external.abtest

/**
 * Hears the changes of the active user's remote config. It is called on the SDK's own thread
 * after the new config has been handed to the config storage, where it waits to be activated.
 */
interface DTDRemoteConfigListener {
    fun onChanged(update: DTDRemoteConfigUpdate)
}
