/*
 * Maps the reports table to ReportModel and back: init reads the four columns through the SqlValue
 * readers, and toList writes userId, packagesJson and uuid. Because uuid is stored with the row, a
 * report read back from the table carries the same uuid each time it is loaded.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One row of the reports table: the packed events of a user (users._id) waiting to be sent, and
 * the uuid the report is sent under, so a resend keeps it.
 */
data class ReportModel(
    override var idKey: Long = -1L,
    override var userId: Long = -1L,
    var packagesJson: String,
    var uuid: String
) : DbModel(), IDeleteByUserId {

    companion object {
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("packagesJson", ColumnTypeString),
            SelectParameter("uuid", ColumnTypeString)
        )

        /**
         * A NULL uuid or packagesJson reads as '' and a NULL userId reads as 0, so init does not
         * fail on such a row.
         */
        fun init(records: SelectRecords): DbModel {
            return ReportModel(
                idKey = records.getEventValue("_id").readLong(),
                userId = records.getEventValue("userId").readLong(),
                packagesJson = records.getEventValue("packagesJson").readString(),
                uuid = records.getEventValue("uuid").readString()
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
        // uuid goes as a plain String, so it is never written as NULL from here.
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("packagesJson", SqlValue.String(packagesJson)),
            EventParam("uuid", SqlValue.String(uuid))
        )
    }
}
