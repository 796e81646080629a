/*
 * Maps the deviceIdentifiers table to DeviceIdentifiers and back. columnsTypes is what the
 * repository selects, init builds the object from a selected row through the lenient SqlValue
 * readers, and toList gives every column but _id for writing. The stored valid flag and eltenixId
 * are kept apart, and isValid combines them, so an unassigned id of 0 is never treated as valid
 * even when the flag is true.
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
 * One row of the deviceIdentifiers table: the device id of the project, and the ids the backend
 * assigned (0 until it has). valid is the column "isValid"; it is false once the ids are
 * invalidated, for example when tracking is switched off.
 */
data class DeviceIdentifiers(
    override var idKey: Long = -1L,
    var projectId: Long = -1L,
    var deviceIdentifier: String = "",
    var previousDeviceIdentifier: String? = null,
    var eltenixId: Long = 0L,
    var crossPlatformEltenixId: Long = 0L,
    var uuid: String? = null,
    var eltenixIdTimestamp: Long = 0L,
    var valid: Boolean = true
) : DbModel() {

    companion object {
        /**
         * Every name here must equal one that init reads. The property valid is stored under
         * isValid, so renaming the property alone leaves the column as it is.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("deviceIdentifier", ColumnTypeString),
            SelectParameter("previousDeviceIdentifier", ColumnTypeString),
            SelectParameter("eltenixId", ColumnTypeLong),
            SelectParameter("crossPlatformEltenixId", ColumnTypeLong),
            SelectParameter("uuid", ColumnTypeString),
            SelectParameter("eltenixIdTimestamp", ColumnTypeLong),
            SelectParameter("isValid", ColumnTypeBoolean)
        )

        /**
         * NULL numbers read as 0 and a NULL deviceIdentifier reads as '', while
         * previousDeviceIdentifier and uuid read '' back as null. For example, a row whose
         * eltenixId is NULL gives eltenixId 0, so isValid() returns false whatever the isValid
         * column holds.
         */
        fun init(records: SelectRecords): DbModel {
            return DeviceIdentifiers(
                idKey = records.getEventValue("_id").readLong(),
                projectId = records.getEventValue("projectId").readLong(),
                deviceIdentifier = records.getEventValue("deviceIdentifier").readString(),
                previousDeviceIdentifier = records.getEventValue("previousDeviceIdentifier").readStringOrNull(),
                eltenixId = records.getEventValue("eltenixId").readLong(),
                crossPlatformEltenixId = records.getEventValue("crossPlatformEltenixId").readLong(),
                uuid = records.getEventValue("uuid").readStringOrNull(),
                eltenixIdTimestamp = records.getEventValue("eltenixIdTimestamp").readLong(),
                valid = records.getEventValue("isValid").readBoolean()
            )
        }
    }

    /**
     * True when the backend has assigned an eltenix id and it has not been invalidated since.
     */
    fun isValid(): Boolean = valid && eltenixId != 0L

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    /**
     * "_id" is left out, so idKey is never written through this list.
     */
    override fun toList(): List<EventParam> {
        // The names match columnsTypes minus _id. The two nullable texts go as StringOrNull, so a
        // null is written as NULL. valid goes as a Boolean, and readBoolean also reads it back
        // from 1 or 0.
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("deviceIdentifier", SqlValue.String(deviceIdentifier)),
            EventParam("previousDeviceIdentifier", SqlValue.StringOrNull(previousDeviceIdentifier)),
            EventParam("eltenixId", SqlValue.Long(eltenixId)),
            EventParam("crossPlatformEltenixId", SqlValue.Long(crossPlatformEltenixId)),
            EventParam("uuid", SqlValue.StringOrNull(uuid)),
            EventParam("eltenixIdTimestamp", SqlValue.Long(eltenixIdTimestamp)),
            EventParam("isValid", SqlValue.Boolean(valid))
        )
    }
}
