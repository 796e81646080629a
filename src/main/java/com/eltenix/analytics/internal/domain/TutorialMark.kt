/*
 * Maps the tutorialMarkEntry table, whose name differs from the class name, to TutorialMark and
 * back: init reads _id, userId and step, and toList writes userId and step.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeInt
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One row of the tutorialMarkEntry table: a tutorial step the user (users._id) has reported.
 */
data class TutorialMark(
    override var idKey: Long = -1L,
    override var userId: Long = -1L,
    var step: Int
) : DbModel(), IDeleteByUserId {

    companion object {
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("step", ColumnTypeInt)
        )

        /**
         * step is read with readInt, which takes the stored integer as a Long and narrows it with
         * toInt. A row with step 3 gives step 3, and a NULL step gives 0.
         */
        fun init(records: SelectRecords): DbModel {
            return TutorialMark(
                idKey = records.getEventValue("_id").readLong(),
                userId = records.getEventValue("userId").readLong(),
                step = records.getEventValue("step").readInt()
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
        // step goes as SqlValue.Int, matching its ColumnTypeInt column.
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("step", SqlValue.Int(step))
        )
    }
}
