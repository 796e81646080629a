/*
 * Maps the peopleCards table to PeopleCardModel and back: init reads all six columns through the
 * SqlValue readers, and toList writes all but _id. The defaults describe a card with no parameters
 * and nothing pending: json is the empty array, both flags are false and changedKeys is empty.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One row of the peopleCards table: the people card of a user (users._id). json holds the
 * parameters in the array form PeopleCard.kt's fromJson reads and json() writes; changedKeys the
 * keys changed since the last people event, as the string array getChangedKeys reads.
 */
data class PeopleCardModel(
    override var idKey: Long = -1L,
    override var userId: Long = -1L,
    var json: String = "[]",
    var updated: Boolean = false,
    var cleared: Boolean = false,
    var changedKeys: String = ""
) : DbModel(), IDeleteByUserId {

    companion object {
        /**
         * updated and cleared are Boolean columns, and readBoolean also takes an integer value,
         * reading 1 as true and 0 or NULL as false.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("json", ColumnTypeString),
            SelectParameter("updated", ColumnTypeBoolean),
            SelectParameter("cleared", ColumnTypeBoolean),
            SelectParameter("changedKeys", ColumnTypeString)
        )

        /**
         * A NULL json reads as '' rather than the '[]' default, and a NULL changedKeys also reads
         * as ''. Both are read with readString, so neither can come back null.
         */
        fun init(records: SelectRecords): DbModel {
            return PeopleCardModel(
                idKey = records.getEventValue("_id").readLong(),
                userId = records.getEventValue("userId").readLong(),
                json = records.getEventValue("json").readString(),
                updated = records.getEventValue("updated").readBoolean(),
                cleared = records.getEventValue("cleared").readBoolean(),
                changedKeys = records.getEventValue("changedKeys").readString()
            )
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    /**
     * "_id" is left out, so idKey is never written through this list.
     */
    override fun toList(): List<EventParam> {
        // Both texts are written as String, so json and changedKeys are never stored as NULL from
        // here; the flags go as Boolean values.
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("json", SqlValue.String(json)),
            EventParam("updated", SqlValue.Boolean(updated)),
            EventParam("cleared", SqlValue.Boolean(cleared)),
            EventParam("changedKeys", SqlValue.String(changedKeys))
        )
    }
}
