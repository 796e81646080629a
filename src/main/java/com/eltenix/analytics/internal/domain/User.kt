/*
 * Maps the users table to User and back: init reads the ten columns through the SqlValue readers,
 * and toList writes all but _id. The nullable fields are written with the OrNull value types, so a
 * null is stored as NULL rather than as 0 or ''.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeInt
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One row of the users table. Other tables point to a user by its idKey (users._id), not by the
 * userId the host gives. sessionId is null until the user's first session.
 */
data class User(
    override var idKey: Long = -1L,
    var projectId: Long = -1L,
    var level: Int = 1,
    var sessionId: Long? = null,
    var userId: String? = null,
    var previousUserId: String? = null,
    var lastForegroundTime: Long = 0L,
    var lastBackgroundTime: Long = 0L,
    var isDefaultUser: Boolean = false,
    var isResourceAggregationEnable: Boolean = false
) : DbModel() {

    companion object {
        /**
         * sessionId is a Long column, and userId and previousUserId are text columns; these three
         * may hold NULL. level is the only Int column.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("level", ColumnTypeInt),
            SelectParameter("sessionId", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeString),
            SelectParameter("previousUserId", ColumnTypeString),
            SelectParameter("lastForegroundTime", ColumnTypeLong),
            SelectParameter("lastBackgroundTime", ColumnTypeLong),
            SelectParameter("isDefaultUser", ColumnTypeBoolean),
            SelectParameter("isResourceAggregationEnable", ColumnTypeBoolean)
        )

        /**
         * Unlike readLong, readLongOrNull keeps a NULL sessionId as null instead of 0, so a user
         * with no session yet reads back with sessionId null. userId and previousUserId read '' as
         * null, so a host user id set to '' reads back as null. A NULL level reads as 0, not the
         * default 1.
         */
        fun init(records: SelectRecords): DbModel {
            return User(
                idKey = records.getEventValue("_id").readLong(),
                projectId = records.getEventValue("projectId").readLong(),
                level = records.getEventValue("level").readInt(),
                sessionId = records.getEventValue("sessionId").readLongOrNull(),
                userId = records.getEventValue("userId").readStringOrNull(),
                previousUserId = records.getEventValue("previousUserId").readStringOrNull(),
                lastForegroundTime = records.getEventValue("lastForegroundTime").readLong(),
                lastBackgroundTime = records.getEventValue("lastBackgroundTime").readLong(),
                isDefaultUser = records.getEventValue("isDefaultUser").readBoolean(),
                isResourceAggregationEnable = records.getEventValue("isResourceAggregationEnable").readBoolean()
            )
        }
    }

    /**
     * Returns the shared companion list rather than building one per call.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    /**
     * "_id" is left out, so idKey is never written through this list.
     */
    override fun toList(): List<EventParam> {
        // level is written as Int and sessionId as LongOrNull. The two time fields go as plain
        // Longs, so a fresh user stores 0 for both until they are set.
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("level", SqlValue.Int(level)),
            EventParam("sessionId", SqlValue.LongOrNull(sessionId)),
            EventParam("userId", SqlValue.StringOrNull(userId)),
            EventParam("previousUserId", SqlValue.StringOrNull(previousUserId)),
            EventParam("lastForegroundTime", SqlValue.Long(lastForegroundTime)),
            EventParam("lastBackgroundTime", SqlValue.Long(lastBackgroundTime)),
            EventParam("isDefaultUser", SqlValue.Boolean(isDefaultUser)),
            EventParam("isResourceAggregationEnable", SqlValue.Boolean(isResourceAggregationEnable))
        )
    }
}
