/*
 * Stores one row of remote config state for a project and user: a remote version, a map of
 * defaults, a map of remote parameters and an invalidation flag. toList turns the fields into
 * column values, keeping both maps as strings built by DefaultParameters and RemoteParameters.
 * init reads a selected row back into a model, and updateData merges changed columns into an
 * existing one. The column names and SqlValue subtypes must stay the same across toList,
 * getColumnsTypes, init and updateData.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.DefaultParameters
import com.eltenix.analytics.internal.backend.repository.RemoteParameters
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

data class RemoteConfigParameters(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var userId: Long = -1,
    var remoteVersion: Long = 0,
    var defaults: Map<String, Any> = emptyMap(),
    var parameters: Map<String, Any> = emptyMap(),
    var isInvalidated: Boolean = false
) : DbModel() {

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }

    /**
     * Leaves out _id, so the list holds only the six data columns from getColumnsTypes.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("remoteVersion", SqlValue.Long(remoteVersion)),
        EventParam("defaults", SqlValue.String(DefaultParameters(defaults).toString())),
        EventParam("parameters", SqlValue.String(RemoteParameters(parameters).toString())),
        EventParam("isInvalidated", SqlValue.Boolean(isInvalidated))
    )

    /**
     * Starts from the current fields as params, overwrites each param whose name matches an
     * incoming one with a different value, then reads every param back into its field. Incoming
     * names that match no column are ignored. Example: passing only remoteVersion = 5 changes
     * remoteVersion and leaves the other fields as they were, because their params still hold the
     * current values.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val fullEventParams = toList()

        eventParams.forEach { eventParam ->
            fullEventParams.find { it.name == eventParam.name && it.value != eventParam.value }
                ?.let { it.value = eventParam.value }
        }

        fullEventParams.containsName("projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        fullEventParams.containsName("userId")?.let { userId = (it.value as SqlValue.Long).aLong }
        fullEventParams.containsName("remoteVersion")?.let { remoteVersion = (it.value as SqlValue.Long).aLong }
        // Both maps are parsed back from their strings on every call, even when unchanged, so
        // their contents always go through the string round trip.
        fullEventParams.containsName("defaults")?.let { defaults = DefaultParameters.fromJson((it.value as SqlValue.String).string).defaults }
        fullEventParams.containsName("parameters")?.let { parameters = RemoteParameters.fromJson((it.value as SqlValue.String).string).parameters }
        fullEventParams.containsName("isInvalidated")?.let { isInvalidated = (it.value as SqlValue.Boolean).aBoolean }
    }

    companion object {
        private const val COLUMN_ID = "_id"
        private const val PROJECT_ID = "projectId"
        private const val USER_ID = "userId"
        private const val REMOTE_VERSION = "remoteVersion"
        private const val DEFAULTS = "defaults"
        private const val PARAMETERS = "parameters"
        private const val IS_INVALIDATED = "isInvalidated"

        /**
         * Column names and types used to select rows; _id comes first and init reads it as idKey.
         */
        fun getColumnsTypes(): List<SelectParameter> = listOf(
            SelectParameter(COLUMN_ID, ColumnTypeLong),
            SelectParameter(PROJECT_ID, ColumnTypeLong),
            SelectParameter(USER_ID, ColumnTypeLong),
            SelectParameter(REMOTE_VERSION, ColumnTypeLong),
            SelectParameter(DEFAULTS, ColumnTypeString),
            SelectParameter(PARAMETERS, ColumnTypeString),
            SelectParameter(IS_INVALIDATED, ColumnTypeBoolean)
        )

        /**
         * Builds a model from a selected row; each column must hold the SqlValue subtype listed in
         * getColumnsTypes, or its cast throws.
         */
        fun init(records: SelectRecords): DbModel = RemoteConfigParameters(
            idKey = (records.getEventValue(COLUMN_ID) as SqlValue.Long).aLong,
            projectId = (records.getEventValue(PROJECT_ID) as SqlValue.Long).aLong,
            userId = (records.getEventValue(USER_ID) as SqlValue.Long).aLong,
            remoteVersion = (records.getEventValue(REMOTE_VERSION) as SqlValue.Long).aLong,
            defaults = DefaultParameters.fromJson((records.getEventValue(DEFAULTS) as SqlValue.String).string).defaults,
            parameters = RemoteParameters.fromJson((records.getEventValue(PARAMETERS) as SqlValue.String).string).parameters,
            isInvalidated = (records.getEventValue(IS_INVALIDATED) as SqlValue.Boolean).aBoolean
        )
    }
}
