package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Readers for the models' init. Each accepts the plain value and its OrNull form,
 * so a column that may hold NULL reads the same whichever of the two the repository gives. Any
 * other SqlValue type throws ClassCastException, as a hard cast would.
 */
internal fun SqlValue.readLongOrNull(): Long? = when (this) {
    is SqlValue.Long -> aLong
    is SqlValue.LongOrNull -> aLong
    is SqlValue.Int -> anInt.toLong()
    is SqlValue.IntOrNull -> anInt?.toLong()
    else -> throw ClassCastException("$this is not an integer value")
}

/**
 * NULL reads as 0.
 */
internal fun SqlValue.readLong(): Long = readLongOrNull() ?: 0L

/**
 * NULL reads as 0.
 */
internal fun SqlValue.readInt(): Int = readLongOrNull()?.toInt() ?: 0

/**
 * The repository reads a NULL text as "", so "" reads back as null here: a nullable text field
 * that was stored as null stays null.
 */
internal fun SqlValue.readStringOrNull(): String? = readString().ifEmpty { null }

/**
 * NULL reads as "".
 */
internal fun SqlValue.readString(): String = when (this) {
    is SqlValue.String -> string
    is SqlValue.StringOrNull -> string ?: ""
    else -> throw ClassCastException("$this is not a text value")
}

/**
 * SQLite keeps booleans as 1 and 0, so an integer value reads as true unless it is 0 (or NULL).
 */
internal fun SqlValue.readBoolean(): Boolean = when (this) {
    is SqlValue.Boolean -> aBoolean
    else -> readLong() != 0L
}
