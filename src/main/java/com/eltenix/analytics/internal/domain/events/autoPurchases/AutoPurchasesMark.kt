/*
 * Stores the order ids of automatically tracked purchases that were already reported, one row per
 * order and project. columnsTypes lists the columns to select, init rebuilds a mark from a
 * selected record, and toList gives the values to write.
 */
package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.readLong
import com.eltenix.analytics.internal.domain.readString
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One row of the autoPurchasesMarks table: the order id of an automatically tracked purchase
 * already reported for the project (projects._id).
 */
data class AutoPurchasesMark(
    override var idKey: Long = -1L,
    var projectId: Long = -1L,
    var orderId: String
) : DbModel() {

    companion object {
        /**
         * The column names are literals repeated in columnsTypes, init and toList, so a rename
         * must touch all three.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("orderId", ColumnTypeString)
        )

        /**
         * orderId is not nullable and has no ifEmpty, so empty text read from the row stays an
         * empty string instead of becoming null.
         */
        fun init(records: SelectRecords): DbModel {
            return AutoPurchasesMark(
                idKey = records.getEventValue("_id").readLong(),
                projectId = records.getEventValue("projectId").readLong(),
                orderId = records.getEventValue("orderId").readString()
            )
        }
    }

    /**
     * Returns the shared companion list for every instance.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    /**
     * "_id" is left out, so idKey is never written through this list.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("orderId", SqlValue.String(orderId))
        )
    }
}
