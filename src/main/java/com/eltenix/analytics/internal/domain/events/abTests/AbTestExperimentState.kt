/*
 * Maps one row of the experiment state table to SQLite and back through the DbModel contract.
 * toList gives the values to write, columnsTypes names the columns to select, and init rebuilds an
 * object from a selected record. All three use the companion's column-name constants, so a column
 * that is renamed or added must be changed in all of them together.
 */
package com.eltenix.analytics.internal.domain.events.abTests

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
 * One row of the abTestExperimentsState table: the state of one experiment for one user.
 * experimentId is the experiment's row (abTestExperiments._id), not its backend id. runAbility
 * records whether the experiment may still be offered; involvement holds the user's
 * ExperimentMarker as JSON. A NULL or empty text column reads as null.
 */
data class AbTestExperimentState(
    override var idKey: Long = -1L,
    override var userId: Long = -1L,
    var experimentId: Long = -1L,
    var runAbility: String? = null,
    var involvement: String? = null
) : DbModel(), IDeleteByUserId {

    /**
     * Every instance returns the same shared companion list.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    /**
     * _id is not listed, so it is never written here; it is only read back in init.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam(USER_ID, SqlValue.Long(userId)),
        EventParam(EXPERIMENT_ID, SqlValue.Long(experimentId)),
        EventParam(RUN_ABILITY, SqlValue.StringOrNull(runAbility)),
        EventParam(INVOLVEMENT, SqlValue.StringOrNull(involvement))
    )

    /**
     * The column names are private, so code elsewhere can reach the table's layout only through
     * columnsTypes, toList and init.
     */
    companion object {
        private const val COLUMN_ID = "_id"
        private const val USER_ID = "userId"
        private const val EXPERIMENT_ID = "experimentId"
        private const val RUN_ABILITY = "runAbility"
        // involvement is stored and read back as plain text; nothing here parses the JSON inside
        // it.
        private const val INVOLVEMENT = "involvement"

        /**
         * Names and types must match what toList writes and init reads, plus _id.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter(COLUMN_ID, ColumnTypeLong),
            SelectParameter(USER_ID, ColumnTypeLong),
            SelectParameter(EXPERIMENT_ID, ColumnTypeLong),
            SelectParameter(RUN_ABILITY, ColumnTypeString),
            SelectParameter(INVOLVEMENT, ColumnTypeString)
        )

        // Reading back loses empty text: a state saved with runAbility = "" comes back with
        // runAbility = null, because readString().ifEmpty { null } turns both NULL and "" into
        // null.
        fun init(records: SelectRecords): DbModel = AbTestExperimentState(
            idKey = records.getEventValue(COLUMN_ID).readLong(),
            userId = records.getEventValue(USER_ID).readLong(),
            experimentId = records.getEventValue(EXPERIMENT_ID).readLong(),
            runAbility = records.getEventValue(RUN_ABILITY).readString().ifEmpty { null },
            involvement = records.getEventValue(INVOLVEMENT).readString().ifEmpty { null }
        )
    }
}
