/*
 * The callback a host implements to learn the device's backend-assigned id.
 */
package com.eltenix.analytics.external.analytics

/**
 * Hears the id the backend assigned to this device. It is called only with an id other than 0.
 */
fun interface DTDIdentifiersListener {
    fun didReceiveEltenixId(eltenixId: Long)
}
