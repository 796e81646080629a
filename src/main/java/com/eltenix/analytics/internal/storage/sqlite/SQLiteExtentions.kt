/*
 * Turns EventParams into the two shapes SQLiteDatabase takes: ContentValues for inserts and
 * updates, and a String array for the ? arguments of a where clause. Both walk the params in order
 * and branch on the SqlValue kind.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues
import com.eltenix.analytics.internal.storage.EventParam

/**
 * Each param becomes one key in this ContentValues. A name that appears twice keeps its last
 * value. The receiver is returned so calls can be chained.
 */
internal fun ContentValues.addValues(params: List<EventParam>): ContentValues {
    // An OrNull kind holding null is put as a null value, which is written as SQL NULL.
    params.forEach { param ->
        when (val value = param.value) {
            is SqlValue.Double -> put(param.name, value.aDouble)
            is SqlValue.Int -> put(param.name, value.anInt)
            is SqlValue.String -> put(param.name, value.string)
            is SqlValue.Boolean -> put(param.name, value.aBoolean)
            is SqlValue.Long -> put(param.name, value.aLong)
            is SqlValue.DoubleOrNull -> put(param.name, value.aDouble)
            is SqlValue.IntOrNull -> put(param.name, value.anInt)
            is SqlValue.StringOrNull -> put(param.name, value.string)
            is SqlValue.LongOrNull-> put(param.name, value.aLong)
        }
    }

    return this
}

/**
 * Values come out in the same order as the params, so they line up with the ? placeholders of a
 * selection. A StringOrNull holding null becomes the text "null".
 */
internal fun List<EventParam>.toStringArray(): Array<String> {
    val list = mutableListOf<String>()
    // The Double, Int and Long kinds use their toString, so 2.0 becomes "2.0", and an OrNull
    // number holding null becomes "null".
    forEach { param ->
        when (val value = param.value) {
            is SqlValue.Double -> list.add(value.aDouble.toString())
            is SqlValue.Int -> list.add(value.anInt.toString())
            is SqlValue.String -> list.add(value.string)
            is SqlValue.Boolean -> {
                // Booleans put through ContentValues are stored by SQLite as the integers 1 and 0,
                // so the argument must be "1" or "0" to match them.
                val digit = if (value.aBoolean) "1" else "0"
                list.add(digit)
            }
            is SqlValue.Long -> list.add(value.aLong.toString())
            is SqlValue.DoubleOrNull -> list.add(value.aDouble.toString())
            is SqlValue.IntOrNull -> list.add(value.anInt.toString())
            is SqlValue.StringOrNull -> list.add("${value.string}")
            is SqlValue.LongOrNull-> list.add(value.aLong.toString())
        }
    }
    // The array has one entry per param, and none is skipped.
    return list.toTypedArray()
}
