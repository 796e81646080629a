/*
 * Wraps one column value so that ContentValues, selection arguments and reads can all branch on
 * its kind with an exhaustive when.
 */
package com.eltenix.analytics.internal.storage.sqlite

/**
 * A value of one column. The OrNull kinds are the nullable forms.
 */
sealed class SqlValue {
    /**
     * The nested names shadow the Kotlin types, which is why each field is declared with the
     * kotlin. prefix.
     */
    data class Double(val aDouble: kotlin.Double) : SqlValue()
    data class Int(val anInt: kotlin.Int) : SqlValue()
    data class String(val string: kotlin.String) : SqlValue()
    data class Boolean(val aBoolean: kotlin.Boolean) : SqlValue()
    data class Long(val aLong: kotlin.Long) : SqlValue()
    data class DoubleOrNull(val aDouble: kotlin.Double?) : SqlValue()
    data class IntOrNull(val anInt: kotlin.Int?) : SqlValue()
    data class StringOrNull(val string: kotlin.String?) : SqlValue()
    data class LongOrNull(val aLong: kotlin.Long?) : SqlValue()
}
