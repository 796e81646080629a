/*
 * Each call returns a new random UUID string, never stored.
 */
package com.eltenix.analytics.internal.platform.repository.utils

import java.util.UUID

internal class ElteNixUdid {
    fun getCustomUDID(): String {
        return UUID.randomUUID().toString()
    }
}
