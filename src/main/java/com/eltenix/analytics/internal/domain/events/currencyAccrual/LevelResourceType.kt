/*
 * Maps stored numeric codes to resource kinds; fromLong(1) gives Bought, and an unknown code
 * throws NoSuchElementException.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

enum class LevelResourceType(val value: Long) {
    Earned(0L),Bought(1L),Spent(2L);

    companion object {
        fun fromLong(value: Long): LevelResourceType {
            return values().first { it.value == value }
        }
    }
}
