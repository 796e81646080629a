/*
 * Implements IRepository over an Android SQLite helper: reads use the readable database and writes
 * the writable one. Every where list becomes one SQL selection through selection(). Rows come back
 * ordered by _id and are turned into models by the init function given for the table, and writes
 * take their column values from model.toList().
 */
package com.eltenix.analytics.internal.storage

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.addValues
import com.eltenix.analytics.internal.storage.sqlite.toStringArray

/**
 * One table of the database; rows are read into models by [init]. Values always go as `?` arguments.
 */
internal class Repository(
    private val helper: SQLiteOpenHelper,
    private val table: String,
    private val init: (SelectRecords) -> DbModel
) : IRepository {

    override fun getAll(columns: List<SelectParameter>): List<DbModel> = getAll(columns, emptyList())

    override fun getAll(columns: List<SelectParameter>, where: List<EventParam>): List<DbModel> {
        val (selection, args) = selection(where)
        val cursor = helper.readableDatabase.query(
            table, columns.map { it.name }.toTypedArray(), selection, args, null, null, "_id"
        )
        // use closes the cursor even when init throws.
        return cursor.use {
            val models = mutableListOf<DbModel>()
            while (it.moveToNext()) models.add(init(SelectRecords(it, columns)))
            models
        }
    }

    override fun count(): Long = DatabaseUtils.queryNumEntries(helper.readableDatabase, table)

    override fun insert(model: DbModel) {
        // SQLiteDatabase.insert returns -1 on failure. That value stays in idKey, so a later save
        // inserts again.
        model.idKey = helper.writableDatabase.insert(table, null, ContentValues().addValues(model.toList()))
        if (model.idKey == -1L) Logger.error("Insert into [$table] failed")
    }

    override fun update(where: List<EventParam>, model: DbModel) {
        val (selection, args) = selection(where)
        helper.writableDatabase.update(table, ContentValues().addValues(model.toList()), selection, args)
    }

    override fun delete(where: List<EventParam>) {
        val (selection, args) = selection(where)
        helper.writableDatabase.delete(table, selection, args)
    }

    override fun deleteAll() {
        helper.writableDatabase.delete(table, null, null)
    }

    override fun deleteByUserIds(userIds: List<Long>) {
        // An empty list would give "IN ()", so the method returns before touching the database.
        if (userIds.isEmpty()) return
        val params = userIds.map { EventParam("userId", SqlValue.Long(it)) }
        // Builds one placeholder per id; for example, ids [3, 7] give userId IN (?,?).
        helper.writableDatabase.delete(
            table, "userId IN (${params.joinToString(",") { "?" }})", params.toStringArray()
        )
    }

    /**
     * `name = ?` for each param joined by AND; a null value becomes `name IS NULL` (an argument would be the text "null").
     */
    private fun selection(where: List<EventParam>): Pair<String?, Array<String>?> {
        // No params gives a null selection and null args, which matches every row.
        if (where.isEmpty()) return null to null
        val (nulls, values) = where.partition { it.value.isNull() }
        // Null values take no argument, so the args line up with the = ? clauses placed first.
        // Example: [a=1, b=null] gives "a = ? AND b IS NULL" with one argument.
        val clauses = values.map { "${it.name} = ?" } + nulls.map { "${it.name} IS NULL" }
        return clauses.joinToString(" AND ") to values.toStringArray()
    }

    /**
     * Only the nullable SqlValue kinds can hold null; every other kind counts as a value.
     */
    private fun SqlValue.isNull(): Boolean = when (this) {
        is SqlValue.DoubleOrNull -> aDouble == null
        is SqlValue.IntOrNull -> anInt == null
        is SqlValue.StringOrNull -> string == null
        is SqlValue.LongOrNull -> aLong == null
        else -> false
    }
}
