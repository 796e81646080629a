/*
 * Maps one subscriptions row to and from storage. columnsTypes names the columns and types a
 * select reads, init turns the selected values back into an object, and toList gives the values to
 * write. All three use the same column names, and only init sets idKey from the table.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.readBoolean
import com.eltenix.analytics.internal.domain.readLong
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One row of the subscriptions table: whether the project (projects._id) has already sent its
 * restored subscription history.
 */
data class SubscriptionInfo(
    override var idKey: Long = -1L,
    var projectId: Long = -1L,
    var alreadySendRestoreEvent: Boolean = false
) : DbModel() {

    companion object {
        /**
         * A renamed or added column has to change here, in init and in toList together, since each
         * of them refers to the columns by name.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("alreadySendRestoreEvent", ColumnTypeBoolean)
        )

        /**
         * Reads each value by its column name, converts it with readLong or readBoolean, and
         * returns the object typed as the DbModel base.
         */
        fun init(records: SelectRecords): DbModel {
            return SubscriptionInfo(
                idKey = records.getEventValue("_id").readLong(),
                projectId = records.getEventValue("projectId").readLong(),
                alreadySendRestoreEvent = records.getEventValue("alreadySendRestoreEvent").readBoolean()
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
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("alreadySendRestoreEvent", SqlValue.Boolean(alreadySendRestoreEvent))
        )
    }
}
