/*
 * Copies one cursor row into a map of SqlValue keyed by column name, choosing the SqlValue kind
 * from each SelectParameter's ColumnType; callers then look values up by name with getEventValue.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor

/**
 * The values of the cursor's current row, read once, so the cursor can move on. Each column is
 * read as its declared type. A NULL reads as String("") in a string column, Boolean(false) in a
 * boolean one (stored as 1 and 0), and as the OrNull kind holding null in a number column.
 */
class SelectRecords(cursor: Cursor, columns: List<SelectParameter>) {

    /**
     * A column listed twice keeps one entry, since associate keeps the last pair for each key.
     */
    private val values: Map<String, SqlValue> = columns.associate { column ->
        val index = cursor.getColumnIndexOrThrow(column.name)
        val isNull = cursor.isNull(index)
        column.name to when (column.type) {
            ColumnTypeLong -> if (isNull) SqlValue.LongOrNull(null) else SqlValue.Long(cursor.getLong(index))
            ColumnTypeInt -> if (isNull) SqlValue.IntOrNull(null) else SqlValue.Int(cursor.getInt(index))
            ColumnTypeDouble -> if (isNull) SqlValue.DoubleOrNull(null) else SqlValue.Double(cursor.getDouble(index))
            ColumnTypeString -> SqlValue.String(if (isNull) "" else cursor.getString(index))
            // Any non-zero integer reads as true, so 2 gives Boolean(true).
            ColumnTypeBoolean -> SqlValue.Boolean(!isNull && cursor.getInt(index) != 0)
        }
    }

    /**
     * Throws when the column was not read.
     */
    fun getEventValue(name: String): SqlValue =
        values[name] ?: throw IllegalArgumentException("Column [$name] was not selected")
}
