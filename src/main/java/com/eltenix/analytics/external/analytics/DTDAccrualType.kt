/*
 * Stores how a currency was accrued as a Long code, with a lookup that maps a stored code back to
 * its enum value.
 */
package com.eltenix.analytics.external.analytics

/**
 * How a currency was accrued. Each value equals the LevelResourceType value of the same name, so
 * LevelResourceType.fromLong(value) always finds one. The value is also what is stored.
 */
enum class DTDAccrualType(val value: Long) {
    Earned(0L),
    Bought(1L)
}

/**
 * Reads a stored value back. Throws NoSuchElementException for an unknown value, e.g. 2.
 */
fun getAccrualType(value: Long): DTDAccrualType {
    return DTDAccrualType.values().first { it.value == value }
}
