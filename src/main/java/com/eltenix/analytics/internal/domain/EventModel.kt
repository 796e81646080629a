/*
 * Maps the events table to EventModel and back: init reads the four columns through the SqlValue
 * readers, and toList writes all but _id. code and eventJson have no defaults, so every EventModel
 * is built with both.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One row of the events table: a buffered event of a user (users._id), its code and its getJson
 * text.
 */
data class EventModel(
    override var idKey: Long = -1L,
    override var userId: Long = -1L,
    var code: String,
    var eventJson: String
) : DbModel(), IDeleteByUserId {

    companion object {
        /**
         * init fetches each value by name, so these names must match the ones it asks for.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("code", ColumnTypeString),
            SelectParameter("eventJson", ColumnTypeString)
        )

        /**
         * A NULL userId reads as 0, not the -1 default, and a NULL code or eventJson reads as ''
         * rather than failing.
         */
        fun init(records: SelectRecords): DbModel {
            return EventModel(
                idKey = records.getEventValue("_id").readLong(),
                userId = records.getEventValue("userId").readLong(),
                code = records.getEventValue("code").readString(),
                eventJson = records.getEventValue("eventJson").readString()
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
        // code and eventJson go as String, not StringOrNull, since neither property can be null.
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("code", SqlValue.String(code)),
            EventParam("eventJson", SqlValue.String(eventJson))
        )
    }
}
