package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

/**
 * One table. A where list matches the rows whose columns equal every param's value.
 */
interface IRepository {
    /**
     * Reads the given columns of every row, one model per row.
     */
    fun getAll(columns: List<SelectParameter>): List<DbModel>

    fun getAll(columns: List<SelectParameter>, where: List<EventParam>): List<DbModel>

    /**
     * Writes model.toList() as a new row and the new row's id into model.idKey.
     */
    fun insert(model: DbModel)

    /**
     * Writes model.toList() into the rows that match [where].
     */
    fun update(where: List<EventParam>, model: DbModel)

    fun delete(where: List<EventParam>)

    fun deleteAll()

    /**
     * Deletes the rows whose userId column is one of [userIds].
     */
    fun deleteByUserIds(userIds: List<Long>)
}
