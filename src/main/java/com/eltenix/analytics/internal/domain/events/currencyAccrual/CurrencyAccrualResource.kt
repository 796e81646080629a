/*
 * Stores a pending currency accrual as a row and rebuilds it. toList writes the type as its
 * numeric value and the property value under the column amount. init reads them back and turns the
 * number into a DTDAccrualType through getAccrualType. A row read back keeps its stored timestamp
 * instead of the construction-time default.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.domain.readLong
import com.eltenix.analytics.internal.domain.readString
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One row of the currencyAccrualResources table: an accrual of a user (users._id) not yet reported
 * in a CurrencyAccrual event. value is kept in the column "amount". timestamp is the creation
 * time, so saved accruals can be reported with their last created time.
 */
data class CurrencyAccrualResource(
    override var idKey: Long = -1L,
    override var userId: Long = -1L,
    val type: DTDAccrualType,
    var name: String,
    var value: Long,
    var source: String,
    var timestamp: Long = System.currentTimeMillis()
) : DbModel(), IDeleteByUserId {

    companion object {
        /**
         * Column names here must match the keys in init and toList. type is stored as a long
         * holding DTDAccrualType.value, and value lives in amount, not in a column of its own
         * name.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("type", ColumnTypeLong),
            SelectParameter("name", ColumnTypeString),
            SelectParameter("amount", ColumnTypeLong),
            SelectParameter("source", ColumnTypeString),
            SelectParameter("timestamp", ColumnTypeLong)
        )

        /**
         * Throws if "type" holds a number with no DTDAccrualType.
         */
        fun init(records: SelectRecords): DbModel {
            // Example: a row with amount 50, name gold and source shop gives an object with value
            // 50, name gold and source shop. Its timestamp is the stored one, not the current
            // time.
            return CurrencyAccrualResource(
                idKey = records.getEventValue("_id").readLong(),
                userId = records.getEventValue("userId").readLong(),
                type = getAccrualType(records.getEventValue("type").readLong()),
                name = records.getEventValue("name").readString(),
                value = records.getEventValue("amount").readLong(),
                source = records.getEventValue("source").readString(),
                timestamp = records.getEventValue("timestamp").readLong()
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
        // Writes the six data columns in the order columnsTypes lists them after _id. Example:
        // type goes out as type.value and value 50 as amount 50, so init reading that row recovers
        // the same type and amount.
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("type", SqlValue.Long(type.value)),
            EventParam("name", SqlValue.String(name)),
            EventParam("amount", SqlValue.Long(value)),
            EventParam("source", SqlValue.String(source)),
            EventParam("timestamp", SqlValue.Long(timestamp))
        )
    }
}
