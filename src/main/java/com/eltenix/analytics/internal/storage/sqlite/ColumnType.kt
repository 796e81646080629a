/*
 * Tags that SelectRecords matches one by one; adding a kind means adding a branch there.
 */
package com.eltenix.analytics.internal.storage.sqlite

/**
 * How a column is read back; see SelectRecords.
 */
sealed class ColumnType

object ColumnTypeLong : ColumnType()

object ColumnTypeString : ColumnType()

object ColumnTypeBoolean : ColumnType()

object ColumnTypeDouble : ColumnType()

object ColumnTypeInt : ColumnType()
