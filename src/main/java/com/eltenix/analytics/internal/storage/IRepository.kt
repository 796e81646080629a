/*
 * Puts one table behind model reads and writes. The helpers below build a one-row where list from
 * a model's idKey, so callers can save a model without choosing between insert and update.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One table. A where list matches the rows whose columns equal every param's value.
 */
interface IRepository {
    /**
     * Reads the given columns of every row, one model per row.
     */
    fun getAll(columns: List<SelectParameter>): List<DbModel>

    /**
     * Like getAll(columns), but only rows that match every param in where are returned; an empty
     * where list reads all rows.
     */
    fun getAll(columns: List<SelectParameter>, where: List<EventParam>): List<DbModel>

    /**
     * The number of rows.
     */
    fun count(): Long

    /**
     * Writes model.toList() as a new row and the new row's id into model.idKey.
     */
    fun insert(model: DbModel)

    /**
     * Writes model.toList() into the rows that match [where].
     */
    fun update(where: List<EventParam>, model: DbModel)

    /**
     * An empty where list matches every row, just like deleteAll.
     */
    fun delete(where: List<EventParam>)

    fun deleteAll()

    /**
     * Deletes the rows whose userId column is one of [userIds].
     */
    fun deleteByUserIds(userIds: List<Long>)
}

/**
 * Matches the row whose _id is [id].
 */
internal fun byId(id: Long) = listOf(EventParam("_id", SqlValue.Long(id)))

/**
 * Writes the model into its own row, found by its idKey.
 */
internal fun IRepository.update(model: DbModel) = update(byId(model.idKey), model)

/**
 * Inserts a model not stored yet (its idKey is negative), else updates its row.
 */
internal fun IRepository.save(model: DbModel) = if (model.idKey < 0) insert(model) else update(model)
